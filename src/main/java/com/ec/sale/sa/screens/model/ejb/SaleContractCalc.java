/*
 * Runs sales calculations as a stateless session bean and records each run in a batch log table:
 * the sale contract table for context EC_SALE_SA and the price table for EC_SALE_PR. createLog
 * inserts a RUNNING row and returns its generated run number. runCalculation wraps its arguments
 * in a UserEvent, hands them to CalcAction and fails when the response status is nonzero.
 * updateLog rewrites the exit status of the row with a given run number. Each method opens its own
 * connection under the caller's principal, and each call runs in a new transaction.
 */
package com.ec.sale.sa.screens.model.ejb;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.engine.CalcAction;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
@RolesAllowed("WEB")
public class SaleContractCalc {

	private static final long serialVersionUID = 1L;
	/**
	 * Resolves to java:app/sale/SaleContractCalc, the application-scoped JNDI name of this bean.
	 */
	public static final String JNDI_APP_NAME = "java:app/sale/" + SaleContractCalc.class.getSimpleName();
	
	@Resource
    private SessionContext ctx;

	private static Logger log = Logger.getLogger(SaleContractCalc.class);
	
	
	
	/**
	 * Replaces the container-injected context; ctx supplies the caller principal that every
	 * connection lookup below uses.
	 */
	public void setSessionContext(SessionContext context) throws EJBException,
			RemoteException {
		ctx = context;
	}
	
	public void runCalculation(String startDate,
									String endDate,
									String calcId,
									String loglevel,
									String calcContext,
									String period,
									String simulate,
									String logclass,
									String object_id,
									int batchRunNo,
									String calc_group,
									String calc_method
									) 
				throws UnableToMakeBusinessAction, SQLException, NamingException, SaleContractCalcException, RemoteException
	{
		UserEvent newUserEvent = new UserEvent();
		newUserEvent.setParameter("startdate",startDate);
		newUserEvent.setParameter("enddate",endDate);
		newUserEvent.setParameter("context",calcContext);
		newUserEvent.setParameter("jobid",calcId);
		newUserEvent.setParameter("loglevel",loglevel);
		newUserEvent.setParameter("simulate",simulate);
		newUserEvent.setParameter("period",period);
		newUserEvent.setParameter("logclass",logclass);
		// The object id goes under a parameter name that depends on the context; for any other
		// context it is not passed at all.
		if(calcContext.equals("EC_SALE_SA"))			
			newUserEvent.setParameter("contract_id",object_id);
		else if(calcContext.equals("EC_SALE_PR"))
			newUserEvent.setParameter("price_object_id",object_id);
		// The run number is passed as text, so 42 becomes "42".
		newUserEvent.setParameter("batch_run_no",""+batchRunNo);
		newUserEvent.setParameter("calc_collection_id",calc_group);
		newUserEvent.setParameter("calc_method",calc_method);
		
		
		Connection conn = null;
		PreparedStatement pstmt =  null;
		try{
			// The connection is opened under the caller's identity and is released in the finally
			// block even when the calculation throws.
			conn = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
			CalcAction action = new CalcAction();
			
			action.init(newUserEvent);
			
			UserEventResponse response = (UserEventResponse) action.execute(conn);
			
			// Any status other than 0 counts as failure, and the response text follows a newline
			// in the exception message.
			if (response.getStatusCode()!=0){
				throw new SaleContractCalcException("Calculation failed.\n" + response.getText());
			}
		}finally{
			ConnectionFactory.cleanUp(conn, pstmt, null);
		}
	}

	public int createLog(String calcContext, String start, String end, String calcCollId, String object_id, String period, String calcMethod )
			throws SQLException, NamingException, RemoteException {
		// Stays -1 if the insert returns no generated key.
		int runNo=-1;
		String sql=null;
		Connection conn = null; 
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		//insert new batch header
		try{
			conn = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
			if(calcContext.equals("EC_SALE_SA"))
			{
				// Start and end arrive as text in the form YYYY-MM-DD"T"HH24:MI:SS and are parsed
				// by to_date; run_date comes from the database function, not from the caller.
				sql = "insert into tv_CALC_SALE_CNTR_BATCH_LOG (DAYTIME, end_date, run_date, CALC_COLLECTION_ID, CONTRACT_ID, " +
						"PERIOD, CALC_METHOD, EXIT_STATUS) " +
						"values (to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), " +
						"ecdp_date_time.getCurrentSysdate, ?, ?,?,?, 'RUNNING')";
				if (log.isDebugEnabled())
				{
					log.debug("Create Log sql : " + sql + 
							"\n With arguments-> start: " + start + 
							", end: " + end + 
							", calcCollId: " + calcCollId + 
							", contract_id: " + object_id + 
							", period: " + period +
							", calcMethod: " + calcMethod
							);
				}
			}
			else if(calcContext.equals("EC_SALE_PR"))
			{
				sql = "insert into tv_CALC_PRICE_BATCH_LOG (DAYTIME, end_date, run_date, CALC_COLLECTION_ID, PRICE_OBJECT_ID, " +
						"PERIOD, CALC_METHOD, EXIT_STATUS) " +
						"values (to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), " +
						"ecdp_date_time.getCurrentSysdate, ?, ?,?,?, 'RUNNING')";
				if (log.isDebugEnabled())
				{
					log.debug("Create Log sql : " + sql + 
							"\n With arguments-> start: " + start + 
							", end: " + end + 
							", calcCollId: " + calcCollId + 
							", price_object_id: " + object_id + 
							", period: " + period +
							", calcMethod: " + calcMethod
							);
				}
					
			}	
			// Asks the driver to return the RUN_NO column of the inserted row as a generated key.
			pstmt = conn.prepareStatement(sql, new String[] { "RUN_NO" });
			pstmt.setString(1, start);
			// A null end date or object id is bound as a typed SQL NULL rather than as a null
			// string.
			if (end ==null)
				pstmt.setNull(2, java.sql.Types.DATE);
			else
				pstmt.setString(2, end);
				
			pstmt.setString(3, calcCollId);
			if (object_id ==null)
				pstmt.setNull(4, java.sql.Types.VARCHAR);
			else
				pstmt.setString(4, object_id);
				
			pstmt.setString(5, period);
			pstmt.setString(6, calcMethod);

			pstmt.executeUpdate();
			
		}catch (SQLException e) {
			log.error("Error inserting a new log", e);
			// the second block is skipped, so release the connection here
			ConnectionFactory.cleanUp(conn, pstmt, null);
			throw e;
		}
		//get run number: the key of this run's own row (the highest may be another run's)
		try{
			rs = pstmt.getGeneratedKeys();
			
			if (rs.next()) {
				runNo = rs.getInt(1);
				}
			
		}catch (SQLException e) {
			log.error("Error getting batch run no", e);
			throw e;
		}finally {
			// Releases the connection after the key is read, whether or not the read fails.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		return runNo;
		
	}

	public void updateLog(String calcContext, int runNo, String status) throws SQLException, NamingException, RemoteException {
		String sql=null;
		Connection conn = null; 
		PreparedStatement pstmt = null;
		try{
			// The context selects the same table that createLog wrote to, so the run number must
			// come from a createLog call made with the same context.
			if(calcContext.equals("EC_SALE_SA"))
				sql = "update tv_CALC_SALE_CNTR_BATCH_LOG set EXIT_STATUS = ? where run_no = ?";
			else if(calcContext.equals("EC_SALE_PR"))
				sql = "update tv_CALC_PRICE_BATCH_LOG set EXIT_STATUS = ? where run_no = ?";
			
			if (log.isDebugEnabled())
			{
				log.debug("update log sql : " + sql + ", status =" + status +", runNo = " + runNo);
			}

			conn = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, status);
			pstmt.setInt(2, runNo);
			
		
			pstmt.executeUpdate();

		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, null);
		}
		
	}

	

}
