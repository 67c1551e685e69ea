package com.ec.sale.sd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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
 * This class will update the dtd data unit and view unit
 *
 */
public class SalesDispatchingTransformer implements IDocumentTransformer {
	
	private Logger log = Logger.getLogger(SalesDispatchingTransformer.class);
	
	private static final String OBJECT_ID = "OBJECT_ID";
	private static final String SCREEN_NAME = "SCREEN_NAME";
    private static final String ATTRIBUTES = "ATTRIBUTES"; 
    private static final XPath classXPath = DocumentHelper.createXPath("/data/class");
    
    
    /**
     * Sets the data unit and view unit if required
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
    	
    	// evaluate the required parameters
    	String objectId = (String) args.get(OBJECT_ID);
    	String screenName = (String) args.get(SCREEN_NAME);
    	
    	// if we have the parameters, calculate the view and db unit
    	if ( objectId != null && screenName != null ) {    		
    		List uList = null;
    		
    		// get the units in the database
    		try {
				uList = getSalesViewAndDBUnit(objectId, screenName);
			} catch (Exception e) {
				// Any lookup failure aborts the transform instead of returning the document
				// unchanged.
				throw new TransformerException("Error retreiving db unit and view unit", e);
			}
			
			// get the attributes we want to add to parameters to
			String attributes = (String) args.get(ATTRIBUTES);
			
			// if we got two units, it's ok to calculate
			// otherwise log warning and abort so nothing gets changed			
			if ( uList != null && uList.size() == 2 ) {
				if ( log.isDebugEnabled() ) {
					log.debug("view unit: " + uList.get(0));
					log.debug("db unit: " + uList.get(1));
				}
				
				// update screen config								
				updateUnit(data, uList, attributes);				
			}
			else {
				log.warn("Could not find unit for sales dispatching screen");
			}
    	}
    	else {
    		log.warn("No Object ID and screen name found.");
    	}    	
    	
		// The same document is returned, changed in place only when both units were found.
		return data;
    }
    
    /**
     * Updates the list of attributes in the Document data, if the attribute is in the list of semicolon separated attributes
     * @param data
     * @param uList
     * @param attr
     */
    private void updateUnit(Document data, List uList, String attr) {
    	// get list of attributes to change
    	ArrayList attributes = new ArrayList();    	
    	// Empty tokens are dropped, so "qty;;weight;" gives [qty, weight].
    	StringTokenizer to = new StringTokenizer(attr, ";");
    	while ( to.hasMoreElements() ) {
    		attributes.add(to.nextElement());
    	}    	
    	log.debug(attributes);
    	
    	// Only the first class element under the data root is updated.
    	Element classElement = (Element) classXPath.selectSingleNode(data);    	
		
		List properties = classElement.selectNodes("property");
		for ( Iterator it = properties.iterator(); it.hasNext(); ) {
			Element property = (Element) it.next();
			
			String name = property.attributeValue("name");
			
			// Names match exactly, case included; a property without a name attribute is never
			// changed.
			if ( attributes.contains(name) ) {
				// Index 0 is the view unit and index 1 the db unit, the order
				// getSalesViewAndDBUnit adds them; existing attributes of the same name are
				// replaced.
				property.addAttribute("viewunit", (String) uList.get(0));
				property.addAttribute("dataunit", (String) uList.get(1));
			}
		}	    	
    }
    
    /**
     * Retrieves the db unit and the view unit for the given object id and screen name from the table
     * @param objectId
     * @param screenName
     * @return 
     * @throws SQLException 
     * @throws NamingException 
     */
    private List getSalesViewAndDBUnit(String objectId, String screenName) throws SQLException, NamingException {
    	// create query
    	String sql = "SELECT uom, db_uom FROM DISPATCHING_ROW_MAPPING WHERE bf_class_name = ? and object_id = ?";
    	
    	List list = null;
    	String viewUnit = null;
    	String dbUnit = null;
    	PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			// query db for units
			if ( log.isDebugEnabled() ) log.debug("unit sql: " + sql + ", object id: " + objectId);
			conn = ConnectionFactory.getConnection();
        	pstmt = conn.prepareStatement(sql);
        	// Bind order follows the placeholders: the screen name matches bf_class_name and the
        	// object id matches object_id.
        	pstmt.setString(1, screenName);
        	pstmt.setString(2, objectId);
        	rs = pstmt.executeQuery();
        	// Only the first matching row is read; with no row both units stay null.
        	if ( rs.next() ) {
        		viewUnit = rs.getString(1);
        		dbUnit = rs.getString(2);
        	}            
		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			// Runs on success and on failure, so the connection, statement and result set are
			// always released.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}							
    	
		// if we have units, add them to the list
    	if ( viewUnit != null && dbUnit != null ) {
    		list = new ArrayList();    		
    		list.add(viewUnit);
    		list.add(dbUnit);
    	}    	
    	
    	return list;
    }
}
