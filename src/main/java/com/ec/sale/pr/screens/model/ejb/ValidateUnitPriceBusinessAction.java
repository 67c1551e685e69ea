/*
 * Checks that the contract named in the user event's retrieve arguments has a unit price row dated
 * on its start date, and reports the outcome as a UserEventResponse. init must run first to store
 * the event. execute then runs the check only when the event document holds at least one
 * GSCONTR_UNIT_PRICE object; otherwise it returns a fresh default response. The caller supplies
 * the database connection.
 */
package com.ec.sale.pr.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

public class ValidateUnitPriceBusinessAction implements BusinessAction {

	private static Category cat = Category.getInstance(ValidateUnitPriceBusinessAction.class.getName());

	protected UserEvent userEvent;

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		
		UserEventResponse response = new UserEventResponse();

		List objects = userEvent.getDocument().selectNodes("/data/object[@name='GSCONTR_UNIT_PRICE']");
		if (objects.size() > 0)
			response = validateStartOfContract(conn, objects.iterator());

		return response;
	}

	private UserEventResponse validateStartOfContract(Connection conn, Iterator it) {
		cat.debug("Entered validateStartOfContract");
		
		UserEventResponse response = new UserEventResponse();
		Date contractStartDate = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String contractObjectID = userEvent.getParameter("RetrieveArgs.nav.GAS_SALES_CONTRACT_OBJECT_ID");
			cat.debug("contractObjectId: " + contractObjectID);
			
			// The Oracle (+) outer join keeps the contract row even when no price row matches, so
			// COUNT(price.daytime) yields 0 instead of the row vanishing. Grouping by start date
			// gives one row per contract.
			String query = "SELECT sc.start_date, COUNT (price.daytime)" + " from sales_contract sc, sctr_unit_price price" 
						 + " where sc.OBJECT_ID = ?"
						 + " and sc.OBJECT_ID = price.object_id (+)"
						 + " and sc.start_date = price.daytime (+)"
						 + " group by sc.start_date";
			
		
			cat.debug("contract query " + query);
			
			stmt = conn.prepareStatement(query);
			stmt.setString(1, contractObjectID);
			

			rs = stmt.executeQuery();

			// -1 marks that no contract row came back; that case raises no error and leaves the
			// default response.
			int count = -1;
			if (rs.next()) {
				contractStartDate = rs.getDate(1);
				count = rs.getInt(2); 
				cat.debug("contract start date: " + contractStartDate);
				cat.debug("Number of records having daytime of unit price equal to contract start date: " + count);
			}

			// Status 2 marks a failed validation, and the message embeds the start date read
			// above.
			if (count == 0) {
				response.setStatusCode(2);
				response.setText("No unit price exist at contract start date [" + contractStartDate.toString() + "]");
			}
		} catch (Exception e) {
			cat.debug("Exception occured when checking for existing unit price at contract start date: ", e);
			response.setStatusCode(2);
			response.setText(e.getMessage());
		} finally {
			// Only the statement and result set are released; null is passed for the connection,
			// which belongs to the caller.
			ConnectionFactory.cleanUp(null, stmt, rs);
		}
 
		return response;
	}

	/**
	 * Initializes the action with the given user event.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.userEvent = userEvent;
		if (cat.isDebugEnabled()) {
			try {
				cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
	}

}
