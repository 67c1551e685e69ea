/*
 * Sets the dataunit and viewunit attributes of properties on a class element from units configured
 * on a contract at a given time. transform reads from args a contract id, a daytime,
 * semicolon-separated attribute and unit-key lists, and an optional unit type. getUnits fetches
 * five contract attributes in one query on its own connection. updateUnits pairs each listed
 * property with its unit key and writes the contract's value into it. If the contract id or
 * daytime is missing, it only logs a warning. The same document is changed in place and returned.
 */
package com.ec.sale.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Transform units to contract units for specified attributes.
 */
public class ContractUnitTransformer implements IDocumentTransformer {
	private Logger log = Logger.getLogger(ContractUnitTransformer.class);

	/**
	 * These keys are looked up in the args map with exact case.
	 */
	private static final String CONTRACTID = "CONTRACT_ID";
	private static final String ATTRIBUTES = "ATTRIBUTES";
	private static final String UNITS = "UNITS";
	private static final String DAYTIME = "DAYTIME";
	private static final String UNIT_TYPE = "UNIT_TYPE";

	/**
	 * The XPath is compiled once and shared by all calls; it finds the class element that holds
	 * the properties.
	 */
	private static final XPath classXPath = DocumentHelper.createXPath("/data/class");

	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

		String contractId = (String) args.get(CONTRACTID);
		String daytime = (String) args.get(DAYTIME);
		String attributes = (String) args.get(ATTRIBUTES);
		String units = (String) args.get(UNITS);
		String unitType = (String) args.get(UNIT_TYPE);

		// check required arguments
		if (contractId == null || daytime == null) {
			log.warn("Misses contract Id or daytime");
		} else {
			Map contractUnits = null;
			try {
				// Any failure, including a failed naming lookup for the connection, is wrapped in
				// a TransformerException.
				contractUnits = getUnits(contractId, daytime);
			} catch (Exception e) {
				throw new TransformerException("Error retrieving units from contract", e);
			}
			// create map of attribut, unit
			HashMap attributeUnit = new HashMap();

			// Attributes and unit keys are paired by position, and extra entries in the longer
			// list are ignored. For example, "QTY;VOL" with "NOM_UOM;DEL_VOL_UOM" maps QTY to
			// NOM_UOM and VOL to DEL_VOL_UOM.
			StringTokenizer attr = new StringTokenizer(attributes, ";");
			StringTokenizer unit = new StringTokenizer(units, ";");

			while (attr.hasMoreElements() && unit.hasMoreElements()) {
				attributeUnit.put(attr.nextElement(), unit.nextElement());
			}

			if (log.isDebugEnabled()) {
				log.debug("attributes from screen with units: " + attributeUnit);
				log.debug("contractUnitsfound for contract id: " + contractUnits);
			}

			updateUnits(data, attributeUnit, contractUnits, unitType);
		}
		return data;
	}

	/**
	 * Updates dataunit and viewunit with correct unit
	 */
	@SuppressWarnings("unchecked")
	public void updateUnits(Document data, Map attributeUnit, Map contractUnits, String unitType) {

		// Only properties directly under the first /data/class element are considered.
		Element classElement = (Element) classXPath.selectSingleNode(data);

		List properties = classElement.selectNodes("property");

		for (Iterator it = properties.iterator(); it.hasNext();) {
			Element property = (Element) it.next();

			String name = property.attributeValue("name");
			if (attributeUnit.containsKey(name)) {
				// For price units the contract currency is appended. Unit MWH with currency EUR
				// gives "MWH/EUR"; with no currency it gives just "MWH".
				if (unitType != null && unitType.equals("UNIT_PRICE")) {
					// price units are shown as unit per contract currency
					String currency = (String) contractUnits.get("CURRENCY");
					property.addAttribute("dataunit", contractUnits.get(attributeUnit.get(name)) + (currency != null ? "/" + currency : ""));
					property.addAttribute("viewunit", contractUnits.get(attributeUnit.get(name)) + (currency != null ? "/" + currency : ""));
				} else {
					// Here the attributes are written only when the contract has a value for the
					// key, so otherwise the property keeps its existing units. dom4j addAttribute
					// replaces an existing attribute value.
					if (contractUnits.get(attributeUnit.get(name)) != null) {
						property.addAttribute("dataunit", (String) contractUnits.get(attributeUnit.get(name)));
						property.addAttribute("viewunit", (String) contractUnits.get(attributeUnit.get(name)));
					}
				}
			}
		}
	}

	/**
	 * Retrieves contract units valid for daytime
	 */
	private Map getUnits(String id, String daytime) throws SQLException, NamingException {
		HashMap contractUnits = new HashMap();
		// Each of the five expressions takes the contract id and then the daytime, which gives ten
		// parameters in alternating pairs. The daytime string must match the
		// YYYY-MM-DD"T"HH24:MI:SS pattern for to_date. CURRENCY is read with a different function
		// from the four units.
		String sql = "select " + "ecdp_contract_attribute.getAttributeString(?, 'NOM_UOM' ,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) NOM_UOM, "
				+ "ecdp_contract_attribute.getAttributeString(?, 'DEL_VOL_UOM' ,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) DEL_VOL_UOM, "
				+ "ecdp_contract_attribute.getAttributeString(?, 'DEL_MASS_UOM' ,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) DEL_MASS_UOM, "
				+ "ecdp_contract_attribute.getAttributeString(?, 'DEL_ENERGY_UOM' ,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) DEL_ENERGY_UOM, "
				+ "ecdp_contract_attribute.getAttributeValueAsString(?, 'CURRENCY' "
				+ ",to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) CURRENCY from dual";

		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("unit sql: " + sql + ", contract id: " + id + ", daytime: " + daytime);
			}
			// The method opens its own connection rather than using a caller's, and it closes that
			// connection together with the statement and result set in finally.
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, id);
			pstmt.setString(2, daytime);
			pstmt.setString(3, id);
			pstmt.setString(4, daytime);
			pstmt.setString(5, id);
			pstmt.setString(6, daytime);
			pstmt.setString(7, id);
			pstmt.setString(8, daytime);
			pstmt.setString(9, id);
			pstmt.setString(10, daytime);
			rs = pstmt.executeQuery();
			// Selecting from dual gives at most one row. With no row the map stays empty, and
			// updateUnits then writes nothing for non-price types.
			if (rs.next()) {
				contractUnits.put("NOM_UOM", rs.getString(1));
				contractUnits.put("DEL_VOL_UOM", rs.getString(2));
				contractUnits.put("DEL_MASS_UOM", rs.getString(3));
				contractUnits.put("DEL_ENERGY_UOM", rs.getString(4));
				contractUnits.put("CURRENCY", rs.getString(5));
			}
		} catch (SQLException e) {
			// SQL errors are logged with the statement text before being rethrown; naming errors
			// are rethrown without logging.
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		return contractUnits;

	}
}
