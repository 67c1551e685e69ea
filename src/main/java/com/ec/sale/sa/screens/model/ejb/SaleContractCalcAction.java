/*
 * Runs one batch of sale calculations for a user request. It reads its parameters from the stored
 * user event, looks up the SaleContractCalc bean through JNDI, and opens a batch log whose run
 * number is passed to every calculation. It then selects the records for the chosen context and
 * calls runCalculation once for each record that has a calc id. In the EC_SALE_SA context, each
 * record's dates are first moved to period bounds and then clipped to the screen range. Any
 * failure sets status 2, after which the batch log is closed as FAILURE or SUCCESS and the status
 * and run number are added to the response.
 */
package com.ec.sale.sa.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class SaleContractCalcAction extends AbstractBusinessAction {
  private static Logger log = Logger.getLogger(SaleContractCalcAction.class.getName());

  /**
   * Status code 0 means success and 2 means failure. Each catch sets 2, and the second block reads
   * it to decide how the batch log is closed. The method reads the userEvent stored by init, so
   * init must run first.
   */
  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    response.setStatusCode(0);

    long totalExecTime = System.currentTimeMillis();

    log.info("Starting calculation batch");

    final String startDate = userEvent.getParameter("startdate");
    final String endDate = userEvent.getParameter("enddate");
    final String loglevel = userEvent.getParameter("loglevel");
    final String calcContext = userEvent.getParameter("context");
    final String period = userEvent.getParameter("period");
    final String simulate = userEvent.getParameter("simulate");
    final String logclass = userEvent.getParameter("logclass");
    final String calc_group = userEvent.getParameter("calc_collection_id");
    final String object_id = userEvent.getParameter("object_id");
    final String calc_method = userEvent.getParameter("calc_method");
    // Stays -1 if the lookup or createLog fails before assigning it. That -1 is then passed to
    // updateLog and returned as BATCH_NO.
    int batchRunNo = -1;

    try {
      InitialContext init = new InitialContext();
      SaleContractCalc calc = (SaleContractCalc)init.lookup(SaleContractCalc.JNDI_APP_NAME);

      // The returned run number ties every runCalculation call and the final updateLog to the same
      // batch log entry.
      batchRunNo = calc.createLog(calcContext, startDate, endDate, calc_group, object_id, period, calc_method);

      if (log.isDebugEnabled()) {
        log.debug("Batch Run No: " + batchRunNo);
      }

      // Only EC_SALE_SA and EC_SALE_PR are handled. Any other context throws below, and the
      // matching catch in this method turns it into status 2.
      if (calcContext.equals("EC_SALE_SA")) {

        Vector<CalcRecord> calculations = getCalculationsSa(conn, calc_group, object_id, period, startDate, endDate);

        for (Iterator<CalcRecord> i = calculations.iterator(); i.hasNext();) {
          CalcRecord record = i.next();

          // Reset the values of the run
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
          // The screen dates must match the pattern year-month-day, a literal T, then
          // hour:minute:second. Any other form throws ParseException, which ends the whole batch
          // with status 2 rather than skipping only this record.
          Date screenStartDate = dateFormat.parse(startDate);
          Date screenEndDate = dateFormat.parse(endDate);
          Date glDaytime = null;
          Date glEndDate = null;
          
          // For a yearly run, a record that starts in mid-March is treated as starting on the
          // first of January of that year. Its end is moved to the first of January of the
          // following year.
          if ( period !=null && period.equals("YR")) {
        	  //if the period is by year then the dates be set to the first day of the year
        	  String firstOfYearDayTime = DateHelper.getFirstOfYear(DateHelper.toIsoDate(record.daytime));
    		  glDaytime = dateFormat.parse(firstOfYearDayTime);
    		  
    		  if ( record.endDate != null ) {
	          
	    		  String firstOfNextYearEndDate = DateHelper.getFirstOfNextYear(DateHelper.toIsoDate(record.endDate));
	    		  glEndDate = dateFormat.parse(firstOfNextYearEndDate);
    		  }
          } else if ( period!=null && period.equals("MTH")) {
        	  //if the period is by month set the dates to the first day of the month
        	  String firstOfMonthDayTime = DateHelper.getFirstOfMonth(DateHelper.toIsoDate(record.daytime));
        	  glDaytime = dateFormat.parse(firstOfMonthDayTime);
        	  
        	  if ( record.endDate != null ) {
	        	  // an end date on the first of a month is kept as it is,
	        	  // any other end date moves to the first of the following month
	        	  String firstOfMonthEndDate = DateHelper.getFirstOfMonth(DateHelper.toIsoDate(record.endDate));
	        	  
	        	  String eDate = null;
	        	  // The prefix test is how the rule above is checked. The first-of-month string
	        	  // must begin with the record's own ISO end date, which only holds when that end
	        	  // date is already the first.
	        	  if ( firstOfMonthEndDate!=null && firstOfMonthEndDate.startsWith(DateHelper.toIsoDate(record.endDate))) {
	        		  eDate = DateHelper.getFirstOfMonth(DateHelper.toIsoDate(record.endDate));
	        	  } else {
	        		  eDate = DateHelper.getFirstOfNextMonth(DateHelper.toIsoDate(record.endDate));
	        	  }
	        	  
	        	  glEndDate = dateFormat.parse(eDate);
        	  }
        	  
        	  
          } else {
        	  // day calc so don't change any dates
        	  glDaytime = record.daytime;
        	  // This branch also covers a null period and any value other than YR or MTH. In those
        	  // cases the record's dates are used unchanged, and either may be null.
        	  glEndDate = record.endDate;
          }
          
          
          String gld = DateHelper.toIsoDate(glDaytime);
          String gled = null;
          
          if (glEndDate != null){
        	  gled = DateHelper.toIsoDate(glEndDate);
          } else {
        	  // glEndDate is not defined so set it to be the same as the enddate of the UI
        	  glEndDate = screenEndDate;
        	  gled = DateHelper.toIsoDate(glEndDate);
          }

          // Records without a calc id are only logged below and do not fail the batch.
          if (record.calcId != null) {
        	  //The start- and enddates for each record is set to the startdate and enddate of the UI
              //unless the daytime or the end_date that is found in the record lies within the range given by the startdate and enddate of the UI
              //If that also is the case the daytime or the end_date of that record is used instead
              //Otherwise one would risk recalculating things that are outside the chosen daysrange
        	  String calcStartDate = startDate;
        	  // Both defaults are the raw screen strings, time part included. A replacement only
        	  // happens when the record date lies strictly inside the range, so a date equal to a
        	  // screen bound keeps the screen string.
        	  String calcEndDate = endDate;
        	  
        	  // Example: the screen range covers a whole year and a MTH record starts mid-March.
        	  // glDaytime becomes the first of March, which is after the screen start, so the
        	  // calculation starts there. The record's open end was set to the screen end, which
        	  // is not before itself, so the screen end string is kept.
        	  if ( glDaytime.after(screenStartDate)) {
        		 calcStartDate = gld;
        	  }
        	  
        	  
        	  if ( glEndDate.before(screenEndDate)) {
        		 calcEndDate = gled;
        	  }
        	  
              
            // Run the calculation for this record.
            calc.runCalculation(calcStartDate, calcEndDate, record.getCalcId(), loglevel, calcContext, period, simulate, logclass, record.getObjectId(), batchRunNo, calc_group, calc_method);
          } else {

            log.warn("Contract: " + record.getObjectId() + " doesn't have a calculation id for selected date and period");
          }
        }
      } else if (calcContext.equals("EC_SALE_PR")) {

        // Price runs pass the screen dates unchanged. No period widening or clipping is applied to
        // them.
        Vector<CalcRecord> calculations = getCalculationsPr(conn, calc_group, object_id, startDate, endDate);

        for (Iterator<CalcRecord> i = calculations.iterator(); i.hasNext();) {
          CalcRecord record = i.next();

          // The PR context checks and warns in the same way as the SA branch.
          if (record.calcId != null) {

            // Run the price calculation for this record.
            calc.runCalculation(startDate, endDate, record.getCalcId(), loglevel, calcContext, period, simulate, logclass, record.getObjectId(), batchRunNo, calc_group, calc_method);
          } else {

            log.warn("Price Object: " + record.getObjectId() + " doesn't have a calculation id for selected date");
          }
        }
      } else {
        // This is thrown inside the try, so the BusinessActionExecuteException catch below reports
        // it as status 2 with this message.
        throw new BusinessActionExecuteException("Calculation Context " + calcContext + " not supported");
      }

    } catch (BusinessActionExecuteException e) {
      // Each catch sets status 2 and stores a message but does not rethrow. Execution always
      // continues to the log update below, so a failed batch is still closed.
      response.setStatusCode(2);
      response.setText(e.getMessage());
      log.error(e.getMessage(), e);
    } catch (SQLException e) {
      response.setStatusCode(2);
      response.setText("Sql Error: " + e.getMessage());
      log.error("Sql Error", e);
    } catch (NamingException e) {
      response.setStatusCode(2);
      response.setText("Error getting home interface: \n" + e.getMessage());
      log.error("Error getting home interface", e);
    } catch (RemoteException e) {
      response.setStatusCode(2);
      response.setText("Error getting psa bean: \n" + e.getMessage());
      log.error("Error getting psa bean", e);
    } catch (UnableToMakeBusinessAction e) {
      response.setStatusCode(2);
      response.setText("Unable to create/run CalcAction: \n" + e.getMessage());
      log.error("Unable to create/run CalcAction", e);
    } catch (SaleContractCalcException e) {
      response.setStatusCode(2);
      response.setText(e.getMessage());
      log.error(e.getMessage(), e);
    } catch (ParseException e) {
		response.setStatusCode(2);
	      response.setText(e.getMessage());
	      log.error(e.getMessage(), e);
	
	}

    // Update the batch log with failure if an error occurred, otherwise with success
    try {
      // The bean is looked up again because the first reference is scoped to the try above. This
      // also lets the log be closed when that block failed.
      InitialContext init = new InitialContext();
      SaleContractCalc calc = (SaleContractCalc)init.lookup(SaleContractCalc.JNDI_APP_NAME);

      // FAILURE is written only for status 2. Any other status, including the initial 0, is
      // recorded as SUCCESS.
      if (response.getStatusCode() == 2) {
        calc.updateLog(calcContext, batchRunNo, "FAILURE");
      } else {
        calc.updateLog(calcContext, batchRunNo, "SUCCESS");
      }

      // These attributes are set only when updateLog returns normally. If it throws, the response
      // carries status 2 but neither attribute.
      response.setAttribute("CALC_STATUS", new Integer(response.getStatusCode()));
      response.setAttribute("BATCH_NO", new Integer(batchRunNo));

    } catch (RemoteException e) {
      // Errors here replace any message text set by an earlier failure in the first block.
      response.setStatusCode(2);
      response.setText("Error getting calc bean: \n" + e.getMessage());
      log.error("Error getting psa bean", e);
    } catch (NamingException e) {
      response.setStatusCode(2);
      response.setText("Error getting home interface: \n" + e.getMessage());
      log.error("Error getting home interface", e);
    } catch (SQLException e) {
      response.setStatusCode(2);
      response.setText("Error getting home interface: \n" + e.getMessage());
      log.error("Error updating log with status", e);
    }

    totalExecTime = System.currentTimeMillis() - totalExecTime;

    // Integer division truncates the value, so a run of 1999 ms is logged as 1 second.
    log.info("Batch completed in [" + (totalExecTime / 1000) + "] Sec");
    return response;
  }

  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    super.init(userEvent);
    // Stores the event in the field that execute reads its parameters from.
    this.userEvent = userEvent;
  }

  /**
   * Returns one CalcRecord per contract row that overlaps the screen range. A non-empty
   * contract_id selects the single-contract query, and anything else selects the group query. The
   * connection belongs to the caller, and only the statement and result set are cleaned up here.
   */
  public static Vector<CalcRecord> getCalculationsSa(Connection conn, String calc_group, String contract_id, String period, String startDate, String endDate) throws BusinessActionExecuteException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    Vector<CalcRecord> calculations = new Vector<CalcRecord>();

    String calcIdCol = null;
    // The calc id column name is concatenated straight into the SQL and can only come from these
    // three fixed strings. An unsupported period is only logged, not thrown.
    if ("DAY".equals(period)) {
      calcIdCol = "SA_DAY_CALC_ID";
    } else if ("MTH".equals(period)) {
      calcIdCol = "SA_MTH_CALC_ID";
    } else if ("YR".equals(period)) {
      calcIdCol = "SA_YR_CALC_ID";
    } else {
      log.error("Period [" + period + "] not supported");
    }

    // single contract calculation
    if (contract_id != null && !contract_id.equals("")) {
      try {
        // A version overlaps when it starts before endDate and ends after startDate. A null
        // endDate lets any start pass through the daytime+1 fallback. A version with no end is
        // treated as ending one day after startDate, so it always passes. DAYTIME and END_DATE are
        // returned as the contract's own start and end.
        String sql = "select distinct v.object_id, c.start_date as DAYTIME, c.end_date as END_DATE," + calcIdCol + " from contract c, contract_version v " + "where c.object_id = v.object_id " + "and v.object_id = ? and v.DAYTIME < " + "nvl(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), v.daytime+1) " + "and nvl(v.END_DATE, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ";

        if (log.isDebugEnabled()) {
          log.debug("Finding a specific contract calculation sql: " + sql);
        }
        
        pstmt = conn.prepareStatement(sql);
        // Binding order must match the placeholders: contract, then endDate for the start bound,
        // then startDate twice for the end bound.
        pstmt.setString(1, contract_id);
        pstmt.setString(2, endDate);
        pstmt.setString(3, startDate);
        pstmt.setString(4, startDate);

        rs = pstmt.executeQuery();

        while (rs.next()) {
          CalcRecord record = new CalcRecord(rs.getString("OBJECT_ID"), rs.getString(calcIdCol), rs.getDate("DAYTIME"), rs.getDate("END_DATE"));

          calculations.add(record);
        }

      } catch (SQLException e) {
        throw new BusinessActionExecuteException("Error retrieving calculations: " + e.getMessage());
      } finally {
        // Runs on success and on error. The connection is not passed to cleanUp.
        ConnectionFactory.cleanUp(pstmt, rs);
      }
    } else {// Entire group of contracts calculation
      // Each group member counts only if both its group-list period and its contract version
      // overlap the range. The group-list end date wins over the contract end date. Grouping
      // removes duplicate versions, and ordering by the lowest calc_seq makes contracts run in
      // sequence order.
      String sql = "select v.object_id, gl.daytime, nvl(gl.end_date, c.end_date) as end_date, " + calcIdCol + " from " + "dv_contract_group_list gl , contract_version v , contract c " + "where gl.element_id = v.object_id and c.object_id = v.object_id " + "and gl.object_id = ? and gl.daytime < nvl(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), gl.daytime+1) "
          + "and nvl(nvl(gl.end_date,c.end_date), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "and gl.element_id = v.object_id and v.daytime < nvl(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),v.daytime+1) " + "and nvl(v.end_date, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " + "group by v.object_id, gl.daytime, gl.end_date, c.end_date,"
          + calcIdCol + " " + "order by min(v.calc_seq) asc ";

      try {
        pstmt = conn.prepareStatement(sql);

        if (log.isDebugEnabled()) {
          log.debug("Finding contract calculations sql: " + sql);
        }
        
        // Seven placeholders: the group id, endDate at positions 2 and 5, and startDate at
        // positions 3, 4, 6 and 7, matching the two overlap tests.
        pstmt.setString(1, calc_group);
        pstmt.setString(2, endDate);
        pstmt.setString(3, startDate);
        pstmt.setString(4, startDate);
        pstmt.setString(5, endDate);
        pstmt.setString(6, startDate);
        pstmt.setString(7, startDate);

        rs = pstmt.executeQuery();

        while (rs.next()) {
          CalcRecord record = new CalcRecord(rs.getString("OBJECT_ID"), rs.getString(calcIdCol), rs.getDate("DAYTIME"), rs.getDate("END_DATE"));
          calculations.add(record);
        }

      } catch (SQLException e) {
        throw new BusinessActionExecuteException("Error retrieving calculations" + e.getMessage());
      } finally {
        ConnectionFactory.cleanUp(pstmt, rs);
      }
    }

    return calculations;
  }

  /**
   * Mirrors getCalculationsSa for price objects, using the fixed PR_CALC_ID column. Unlike the SA
   * queries, the upper bounds compare directly with endDate and have no nvl fallback.
   */
  public Vector<CalcRecord> getCalculationsPr(Connection conn, String calc_group, String price_object_id, String startDate, String endDate) throws BusinessActionExecuteException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    Vector<CalcRecord> calculations = new Vector<CalcRecord>();

    // A null or empty price object id selects the whole group. Any other value selects that single
    // object.
    if (price_object_id == null || price_object_id.equals("")) {
      String sql = "select v.object_id, v.pr_calc_id, gl.daytime, nvl(gl.end_date, p.end_date) as end_date from dv_price_group_list gl, product_price_version v, product_price p " + "where gl.element_id = v.object_id and p.object_id = v.object_id " + "and gl.object_id = ? and gl.daytime < to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') "
          + "and nvl(nvl(gl.end_date,p.end_date), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "and gl.element_id = v.object_id and v.daytime < to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') "
          + "and nvl(v.end_date, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " + "group by v.object_id, v.pr_calc_id, gl.daytime, gl.end_date, p.end_date " + "order by min(v.calc_seq) asc ";

      try {
        pstmt = conn.prepareStatement(sql);

        if (log.isDebugEnabled()) {
          log.debug("Finding price object calculations sql: " + sql);
        }
        
        pstmt.setString(1, calc_group);
        pstmt.setString(2, endDate);
        pstmt.setString(3, startDate);
        pstmt.setString(4, startDate);
        pstmt.setString(5, endDate);
        pstmt.setString(6, startDate);
        pstmt.setString(7, startDate);

        rs = pstmt.executeQuery();

        while (rs.next()) {
          CalcRecord record = new CalcRecord(rs.getString("OBJECT_ID"), rs.getString("PR_CALC_ID"), rs.getDate("DAYTIME"), rs.getDate("END_DATE"));
          calculations.add(record);
        }

      } catch (SQLException e) {
        throw new BusinessActionExecuteException("Error retrieving calculations" + e.getMessage());
      } finally {
        ConnectionFactory.cleanUp(pstmt, rs);
      }
    } else {
      // This query returns the price object's own start and end as DAYTIME and END_DATE. It uses
      // the same four-placeholder order as the single-contract query.
      String sql = "select distinct v.object_id, v.pr_calc_id, p.start_date as DAYTIME, p.end_date from product_price p, product_price_version v " + "where p.object_id = v.object_id " + "and v.object_id = ? and v.DAYTIME < to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " + "and nvl(v.END_DATE, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ";

      try {
        pstmt = conn.prepareStatement(sql);

        if (log.isDebugEnabled()) {
          log.debug("Finding price object calculation sql: " + sql);
        }
        
        pstmt.setString(1, price_object_id);
        pstmt.setString(2, endDate);
        pstmt.setString(3, startDate);
        pstmt.setString(4, startDate);

        rs = pstmt.executeQuery();

        while (rs.next()) {
          CalcRecord record = new CalcRecord(rs.getString("OBJECT_ID"), rs.getString("PR_CALC_ID"), rs.getDate("DAYTIME"), rs.getDate("END_DATE"));
          calculations.add(record);
        }

      } catch (SQLException e) {
        throw new BusinessActionExecuteException("Error retrieving calculations" + e.getMessage());
      } finally {
        ConnectionFactory.cleanUp(pstmt, rs);
      }
    }

    return calculations;
  }

  /**
   * Holds one selected row. The getters declare a checked exception but only return their fields,
   * and execute reads calcId, daytime and endDate directly because it is in the enclosing class.
   */
  public static class CalcRecord {
    private String calcId;
    private String objectId;
    private Date daytime;
    private Date endDate;

    /**
     * objectId comes first here, although calcId is assigned first. Callers pass OBJECT_ID, then
     * the calc id column, then DAYTIME and END_DATE.
     */
    public CalcRecord(String objectId, String calcId, Date daytime, Date endDate) {
      this.calcId = calcId;
      this.objectId = objectId;
      this.daytime = daytime;
      this.endDate = endDate;
    }

    public String getCalcId() throws BusinessActionExecuteException {
      return calcId;
    }

    public String getObjectId() throws BusinessActionExecuteException {
      return objectId;
    }

    public Date getDaytime() throws BusinessActionExecuteException {
      return daytime;
    }
    
    public Date getEndDate() throws BusinessActionExecuteException {
        return endDate;
      }    
  }
}
