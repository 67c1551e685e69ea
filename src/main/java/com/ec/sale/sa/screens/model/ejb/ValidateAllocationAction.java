/*
 * Checks whether a requested allocation run may go ahead and answers the screen with a
 * UserEventResponse. The reply is status 0 with "Proceed to Allocate", or status 2 with the reason
 * for refusing. execute reads screen arguments through getParam and derives an exclusive end date
 * from the period. It then asks isInLockedMonth about locked months, but only when
 * allowRerunOfLockedMonth says they are barred. Last, doesApprovedRunExists looks for approved
 * runs, either for the given job or for each calculation that
 * SaleContractCalcAction.getCalculationsSa returns. init must run first, since getParam reads
 * request parameters from the user event it stores.
 */
package com.ec.sale.sa.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ValidateAllocationAction extends AbstractBusinessAction {

	private static final Logger log = Logger.getLogger(ValidateAllocationAction.class);

	/**
	 * Period codes for the "period" argument. When execute derives the end date, any value other
	 * than DAY or MTH takes the yearly branch.
	 */
	private static final String PERIOD_DAY = "DAY";
	private static final String PERIOD_MTH = "MTH";
	private static final String PERIOD_YEAR = "YR";

	public Object execute(Connection con) throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();

		// The response starts as the go-ahead; only a non-null responseText at the end turns it
		// into a refusal.
		response.setText("Proceed to Allocate");
		response.setStatusCode(0);
		String responseText = null;

		try {
			// getParam never returns null, so a missing argument arrives here as an empty string.
			String period = getParam("period");
			String jobId = getParam("jobid");

			String collectionId = getParam("calc_collection_id");
			String refObjId = getParam("ref_object_id");

			String fromDate = getParam("startdate");
			String toDate = getParam("enddate");
			String endDate = null;
			
			CustomiseView customiseView = CustomiseMgr.getCustomiseView();
			// Only the value "N" enables the approved-run checks below; any other value lets
			// approved runs be recalculated.
			String approveCalcRun = (String) customiseView.getProperty("RERUN_APPROVED_CALC").getValue();

			// Builds an exclusive upper bound for the queries. DAY gives one day after toDate, or
			// after fromDate when toDate is empty. MTH gives the first day of the month after
			// toDate.
			if (PERIOD_DAY.equals(period)) {

				if (toDate != null && !toDate.equals("")) {
					endDate = DateHelper.getRelativeDate(toDate, 1);
				} else {
					endDate = DateHelper.getRelativeDate(fromDate, 1);
				}

			} else if (PERIOD_MTH.equals(period)) {
				endDate = DateHelper.getFirstOfNextMonth(toDate);
			} else {
				endDate = toDate;
				
				// For a yearly calculation run allow only from = Jan and to = Dec
				if ( toDate  != null && !toDate.equals("")) {
					// substring(5,7) picks the two month digits of a "YYYY-MM-DD..." string, so
					// "01" and "12" are required; a shorter fromDate throws and ends up in the
					// catch below.
					if ( !fromDate.substring(5,7).equals("01") || !toDate.substring(5,7).equals("12")){
						// Checking continues after this, so a later locked-month or approved-run
						// message replaces this text.
						responseText = "This is a yearly calculation." +
								" The from month must be January and the to month must be December.";
						
						log.debug("Unallowed dates :\r\n" + " from " + fromDate.substring(5,7) +
								" to " +  toDate.substring(5,7));
					}
				}
			}

			log.debug("Alloc Job : " + jobId);
			log.debug("Calc collection ID : " + collectionId);
			log.debug("Calc Ref Object ID : " + refObjId);
			log.debug("From date : " + fromDate);
			log.debug("To date : " + toDate);
			log.debug("Period : " + period);
			log.debug("End date : " + endDate);

			// are we allowed to run allocation in locked month period
			String lockedMonth = null;
			// lockedMonth stays null, and the locked-month check is skipped, when the system
			// allows allocation in locked months.
			if (!allowRerunOfLockedMonth(con)) {
				lockedMonth = isInLockedMonth(con, fromDate, endDate, period);
			}

			// A locked month takes precedence and skips the approved-run checks.
			if (lockedMonth != null && !lockedMonth.equals("")) {
				responseText = "This allocation can't be run since it overlaps with the locked month " + lockedMonth + ".";
			}
			//Check if approved run for jobId
			else if (jobId != null && !jobId.equals("")) {

				if ( approveCalcRun.equals("N") && doesApprovedRunExists(con, jobId, fromDate, endDate, collectionId, refObjId)) {
					responseText = "This allocation can't be run since there already exists an approved run for one or "
							+ "more of these objects in this period.";
				}

			} else {
				// Without a job id, every calculation in the range is checked, each with its own
				// calc id and object id; any hit gives the same message.
				Vector<SaleContractCalcAction.CalcRecord> calculations = SaleContractCalcAction.getCalculationsSa(con,
						collectionId, refObjId, period, fromDate, endDate);
				Iterator<SaleContractCalcAction.CalcRecord> i = calculations.iterator();

				while (i.hasNext()) {
					SaleContractCalcAction.CalcRecord record = i.next();

					if ( approveCalcRun.equals("N") && doesApprovedRunExists(con, record.getCalcId(), fromDate, endDate, collectionId,
							record.getObjectId())) {
						responseText = "This allocation can't be run since there already exists an approved run for one or "
								+ "more of these objects in this period.";
					}
				}
			}

			if (responseText != null) {
				response.setText(responseText);
				response.setStatusCode(2);
			}

			return response;

		} catch (Exception e) {
			log.fatal("Got an exception: ", e);
			// Line breaks become spaces so the message fits on one line of response text.
			String msg = e.getMessage();
			if (msg != null) {
				msg = msg.replace('\n', ' ');
				msg = msg.replace('\r', ' ');
			}
			response.setStatusCode(2);
			response.setText(msg);
			throw new BusinessActionExecuteException("Got an exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Finds the screen argument with this name and returns its "value" attribute. When valuetype
	 * is "requestParam", that value is instead used as the name of a request parameter read from
	 * userEvent. A null at any step becomes "".
	 */
	String getParam(String name) throws ParseException {
		Element argElement = (Element) screenArgXML.selectSingleNode("arg[@name='" + name + "']");

		String value = null;

		if (argElement != null) {
			value = argElement.attributeValue("value");
			String type = argElement.attributeValue("valuetype");
			if (type != null && type.equals("requestParam")) {
				if (value != null && !value.equals("")) {
					value = userEvent.getParameter(value);
				}
			}
		}

		return (value == null ? "" : value);
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		this.userEvent = userEvent;

		if (log.isDebugEnabled()) {
			try {
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}

	}

	/**
	 * Returns false only when a CTRL_SYSTEM_ATTRIBUTE row of type ALLOW_ALLOC_LOCK_MONTH has text
	 * "N" or null; with no such row, allocation is allowed.
	 */
	private boolean allowRerunOfLockedMonth(Connection con) throws SQLException {
		boolean allowAlloc = true;

		PreparedStatement stmt = null;
		ResultSet rset = null;

		String sql = "SELECT 1 FROM CTRL_SYSTEM_ATTRIBUTE CA "
				+ "WHERE CA.ATTRIBUTE_TYPE='ALLOW_ALLOC_LOCK_MONTH' AND (CA.ATTRIBUTE_TEXT='N' OR CA.ATTRIBUTE_TEXT IS NULL)";

		try {
			stmt = con.prepareStatement(sql);
			rset = stmt.executeQuery();
			allowAlloc = !rset.next();
		} finally {
			ConnectionFactory.cleanUp(stmt, rset);
		}

		return allowAlloc;
	}

	/**
	 * Returns, as "YYYY-MM" text, the month that ecdp_month_lock.lockedMonthAffected reports for
	 * the range, or null for YR when there is no end date.
	 */
	private String isInLockedMonth(Connection con, String fromDate, String toDate, String period)
			throws BusinessActionExecuteException, SQLException {
		String sql = null;

		// If enddate is set we must use this
		if (toDate != null && !toDate.equals("")) {
			sql = "SELECT TO_CHAR(ecdp_month_lock.lockedMonthAffected(TO_DATE(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), "
					+ "TO_DATE(?,'YYYY-MM-DD\"T\"HH24:MI:SS')), 'YYYY-MM') FROM DUAL";
		} else {
			// Without an end date, the range end is computed in SQL from fromDate: one day later
			// for DAY, one month later for MTH. Other codes are rejected.
			if (PERIOD_DAY.equals(period)) {
				sql = "SELECT TO_CHAR(ecdp_month_lock.lockedMonthAffected(TO_DATE(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), "
						+ "TO_DATE(?,'YYYY-MM-DD\"T\"HH24:MI:SS')+1), 'YYYY-MM') FROM DUAL";
			} else if (PERIOD_MTH.equals(period)) {
				sql = "SELECT TO_CHAR(ecdp_month_lock.lockedMonthAffected(TO_DATE(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), "
						+ "ADD_MONTHS(TO_DATE(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),1)), 'YYYY-MM') FROM DUAL";
			} else if (PERIOD_YEAR.equals(period)) {
				return null;

			} else {
				throw new BusinessActionExecuteException(
						"Invalid period identifier, expected DAY, MTH or YR; found " + period + ".");
			}

		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setString(1, fromDate);

			if (toDate != null && !toDate.equals("")) {
				stmt.setString(2, toDate);
			} else {
				stmt.setString(2, fromDate);
			}

			rset = stmt.executeQuery();

			// A select from DUAL yields one row; a SQL NULL function result comes back as null.
			rset.next();

			return rset.getString(1);

		} finally {
			ConnectionFactory.cleanUp(stmt, rset);
		}
	}

	/**
	 * True when alloc_job_log has an approved record ('A') for the job, matching on job_id or on
	 * job_no when job_id is null, dated from fromDate inclusive to toDate exclusive. If toDate
	 * converts to NULL, the upper bound falls back to daytime+1, leaving the range open.
	 */
	private boolean doesApprovedRunExists(Connection con, String jobId, String fromDate, String toDate,
			String collectionId, String refObjId) throws SQLException {
		String sql = "SELECT 1 \n" + "FROM alloc_job_log \n" + "WHERE NVL(job_id, job_no) = ? \n"
				+ "AND record_status = 'A' \n" + "AND daytime >= TO_DATE(? ,'YYYY-MM-DD\"T\"HH24:MI:SS') \n"
				+ "AND daytime < NVL(TO_DATE(? ,'YYYY-MM-DD\"T\"HH24:MI:SS'), daytime+1) \n";

		// Without a reference object, a row matches on the collection, on any of its elements, or
		// on collection-level rows of collections sharing an element with it. With one, a row
		// matches that object or collection-level rows of collections containing it.
		if (refObjId.equals("")) {
			sql += "AND ( \n" + "    calc_collection_id = ? \n"
					+ "    OR calc_ref_object_id_1 IN ( SELECT element_id FROM calc_collection_element WHERE object_id = ? ) \n"
					+ "    OR ( \n" + "       calc_ref_object_id_1 IS NULL \n"
					+ "       AND calc_collection_id IN ( \n" + "          SELECT cce.object_id \n"
					+ "          FROM calc_collection_element cce \n"
					+ "          WHERE cce.element_id IN ( SELECT element_id FROM calc_collection_element WHERE object_id = ? ) \n"
					+ "       ) \n" + "    ) \n" + ") \n";
		} else {
			sql += "AND ( \n" + "    calc_ref_object_id_1 = ? \n" + "    OR ( \n"
					+ "        calc_ref_object_id_1 IS NULL \n"
					+ "        AND calc_collection_id IN ( SELECT object_id FROM calc_collection_element WHERE element_id = ? ) \n"
					+ "    ) \n" + ") \n";
		}

		log.debug("Approved runs query:\r\n" + sql);

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			stmt = con.prepareStatement(sql);

			// Placeholders are bound in SQL order: job, from, to, then three collection ids or two
			// object ids, matching the branch chosen above.
			int i = 0;
			stmt.setString(++i, jobId);
			stmt.setString(++i, fromDate);
			stmt.setString(++i, toDate);
			if (refObjId.equals("")) {
				stmt.setString(++i, collectionId);
				stmt.setString(++i, collectionId);
				stmt.setString(++i, collectionId);
			} else {
				stmt.setString(++i, refObjId);
				stmt.setString(++i, refObjId);
			}

			rset = stmt.executeQuery();

			return rset.next();

		} finally {
			ConnectionFactory.cleanUp(stmt, rset);
		}

	}

}
