// Stand-in for EC's framework (eccommon): the generic view model; reads the rows of the screen's class from the
// table of that name, the class definition's properties as columns.
package com.ec.eccommon.genericmodel.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.view.web.ViewEventException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class GenericDaoModel {

	protected ViewEvent viewEvent;

	public void init(ViewEvent viewEvent) {
		this.viewEvent = viewEvent;
	}

	/** {@code <data><object name="C"><property name="P" datavalue="V"/>...</object>...</data>} */
	public Document toDocument() throws ViewEventException {
		Element classEl = (Element) viewEvent.getClassDefinition().selectSingleNode("/data/class");
		String className = classEl.attributeValue("name");
		List<Node> properties = classEl.selectNodes("property");
		Document doc = DocumentHelper.createDocument(DocumentHelper.createElement("data"));
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select * from " + className);
			ResultSetMetaData meta = rs.getMetaData();
			Set<String> columns = new HashSet<String>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				columns.add(meta.getColumnName(i).toUpperCase());
			}
			for (Node property : properties) {
				if (!columns.contains(((Element) property).attributeValue("name").toUpperCase())) {
					throw new DAOException("Property " + ((Element) property).attributeValue("name") + " not found in class " + className);
				}
			}
			while (rs.next()) {
				Element object = doc.getRootElement().addElement("object").addAttribute("name", className);
				for (Node property : properties) {
					String name = ((Element) property).attributeValue("name");
					Object value = rs.getObject(name);
					object.addElement("property").addAttribute("name", name)
							.addAttribute("datavalue", value instanceof java.util.Date ? DateHelper.toIsoDate((java.util.Date) value) : rs.getString(name));
				}
			}
		} catch (DAOException e) {
			throw new ViewEventException("Error reading class " + className, e);
		} catch (SQLException | NamingException e) {
			throw new ViewEventException("Error reading class " + className, new DAOException(e.getMessage()));
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		return doc;
	}
}
