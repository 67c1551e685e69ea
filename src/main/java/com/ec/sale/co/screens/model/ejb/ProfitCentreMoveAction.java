package com.ec.sale.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Runs the move procedure once for each profit centre in a comma-separated list, from one
 * nomination point to TO_NOMPNT_ID, with the same date and company on every call.
 */
public class ProfitCentreMoveAction extends AbstractBusinessAction {
	private static final Logger log = Logger.getLogger(ProfitCentreMoveAction.class);
	
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		final UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
		
		log.info("Moving Profit Centres");
		
		String date = null;
		String nompnt_id = null;
		String company_id = null;
		String toNompntId = null;
		StringTokenizer pcs = null;
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		if(log.isDebugEnabled()){
			// Print xml tree
			try {
				log.debug("Xml from form: "+XMLFormatHelper.toXml(this.userEvent.getDocument()));
			} catch (IOException e) {
				throw new BusinessActionExecuteException("Error printing xml",e);
			}
		}
		final Element objectEl = (Element)this.userEvent.getDocument().selectSingleNode("/data/object");
		for (final Iterator<Element> i =  this.screenArgXML.elementIterator("arg"); i.hasNext();) {
			final Element param = i.next();
			final String name = param.attributeValue("name");
			final Object value = xmlResolveArgs.resolveArgumentValue(param, this.userEvent,objectEl);
			
			if(log.isDebugEnabled())
				log.debug(name+" = "+value);
		
			
			if(name.equalsIgnoreCase("PROFIT_CENTRES")){
				// StringTokenizer splits on commas only and skips empty tokens, so "A,,B" gives
				// two profit centres; spaces around a name are kept.
				pcs = new StringTokenizer(value!=null ? value.toString(): "",",");
			} else if(name.equalsIgnoreCase("NOMPNT_ID")){
				nompnt_id = value!=null ? value.toString(): "";
			} else if(name.equalsIgnoreCase("DATE")){
				date = value!=null ? value.toString(): "";
			} else if(name.equalsIgnoreCase("COMPANY_ID")){
				company_id = value!=null ? value.toString(): "";
			} else if(name.equalsIgnoreCase("TO_NOMPNT_ID")){
				// A null value becomes "" so the checks below report it as missing.
				toNompntId = value!=null ? value.toString(): "";
			}
		}
		
		if(date == null || date.equals("")){
			throw new BusinessActionExecuteException("Missing New Date");
		}
		
		if(company_id == null || company_id.equals("")){
			throw new BusinessActionExecuteException("Missing Company Id");
		}
		
		if(nompnt_id == null || nompnt_id.equals("")){
			throw new BusinessActionExecuteException("Missing New Nomination Point");
		}
		
		// At least one non-empty profit centre is required.
		if(pcs.countTokens()<1){
			throw new BusinessActionExecuteException("Missing Profit Centres");
		}
		
		// The target nomination point is checked last, after the profit centre list.
		if(toNompntId == null || toNompntId.equals("")){
			throw new BusinessActionExecuteException("Missing New Nomination Point");
		}
		
		PreparedStatement pstmt = null;
		final String sql = "call ue_Nompnt_Pc_Conn.moveProfitCentre(?, ?, ?, ?, ?)";
		try {
			// One statement is prepared and reused; all five parameters are set again on each
			// pass.
			pstmt = conn.prepareStatement(sql);
			if(log.isDebugEnabled())
				log.debug("calling "+sql+" for each profit centre selected");
			while(pcs.hasMoreTokens()){
				String pc = pcs.nextToken();
				if(log.isDebugEnabled())
					log.debug("Profit Centre = "+pc);
				// The date is parsed inside the loop, so a bad date fails on the first pass before
				// any call runs.
				pstmt.setDate(1, DateHelper.toDate(date));
				pstmt.setString(2, pc);
				pstmt.setString(3, nompnt_id);
				pstmt.setString(4, company_id);
				pstmt.setString(5, toNompntId);
				// An error stops the loop; moves already made are not undone here.
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new BusinessActionExecuteException("Error running sql "+sql,e);
		} catch (ParseException e) {
			throw new BusinessActionExecuteException("Error parsing date "+date,e);
		} finally {
			// Only the statement is closed, because the connection belongs to the caller.
			ConnectionFactory.cleanUp(null, pstmt, null);
		}
		
		
		return response;
	}
	
	@Override
	public void init(final UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		
	}
	
	
}
