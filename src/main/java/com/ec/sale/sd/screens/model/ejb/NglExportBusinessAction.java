/*
 * Aggregates sub-daily NGL export values to daily by calling the stored procedure
 * aggregateSubDaily with the fixed class GAS_DAY_NGL_EXPORT and the mapping PREDICTED_EXP. The
 * profit centre and day come from event parameters. The stream id is read from the first
 * GAS_SUB_DAY_NGL_EXPORT object in the event document. The action uses the connection it is given,
 * or opens and later closes its own. Every outcome is reported through the returned
 * UserEventResponse: status 0 on success, or status 2 with the exception message.
 */
package com.ec.sale.sd.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Business action that aggregates sub-daily NGL export values to daily.
 */
public class NglExportBusinessAction extends AbstractBusinessAction
{

  /**
   * No exception escapes this method; every failure is turned into an error response.
   */
  public Object execute(Connection conn) throws BusinessActionExecuteException
  {
    UserEventResponse response = new UserEventResponse();
    boolean local_conn = false;
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
      // A null or closed connection is replaced by a fresh one, and local_conn records that
      // ownership so that finally closes only a connection opened here.
      if(conn == null || conn.isClosed())
      {
        conn = ConnectionFactory.getConnection();
        local_conn = true;
      }
      
      //setup main parameters
      String className = "GAS_DAY_NGL_EXPORT";
      String dayTime = userEvent.getParameter("RetrieveArgs.daily_ngl_export.DAYTIME");
      String profitcentreID = userEvent.getParameter("RetrieveArgs.daily_ngl_export.OBJECT_ID");
      String streamID = null;
      
      // retrieve streamID from xml-document
      Document eventDoc = userEvent.getDocument();
      // Only the first matching object is used. If none exists, streamID stays null and null is
      // bound as the stream argument.
      Iterator itStreams = eventDoc.selectNodes("/data/object[@name='GAS_SUB_DAY_NGL_EXPORT']").iterator();
      log.debug("  No Of elements:"+eventDoc.selectNodes("/data/object[@name='GAS_SUB_DAY_NGL_EXPORT']").size());
      
      if(itStreams.hasNext())
      {
        Element element = (Element) itStreams.next();
        
        // dom4j's selectSingleNode returns null when there is no id child, so getText then throws
        // NullPointerException, which the generic catch reports as status 2.
        String sID = element.selectSingleNode("id").getText();
        
        // the stream id is the last '$'-separated token
        StringTokenizer tok = new StringTokenizer(sID, "$");
        
        // The last token wins. For example, "A$B$S1" yields S1, and an id without '$' is kept
        // whole. An id made only of '$' yields no token, leaving streamID null.
        while (tok.hasMoreElements()){
          streamID = tok.nextToken();
        }
      }
      
      String streamMapping = "PREDICTED_EXP";
      String user = ECSessionContext.getUserId();
      
      // The bind order must match the procedure's six parameters. dayTime must look like
      // yyyy-MM-ddTHH:mm:ss with a literal T, or to_date fails inside the call.
      String sqlString = "{call EcBp_Contract_Dispatching.aggregateSubDaily(?,?,?,?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?)}";
      pstmt = conn.prepareCall(sqlString);
      pstmt.setString(1 , className);
      pstmt.setString(2 , streamMapping);
      pstmt.setString(3 , profitcentreID);
      pstmt.setString(4 , streamID);
      pstmt.setString(5 , dayTime);
      pstmt.setString(6 , user);
      
      log.debug("About to execute: aggregateSubDaily");
      log.debug("  className:"+className);
      log.debug("  streamMap:"+streamMapping);
      log.debug("  P.C. id  :"+profitcentreID);
      log.debug("  Stream id:"+streamID);
      log.debug("  dayTime  :"+dayTime);
      log.debug("  user     :"+user);
      
      pstmt.execute();
      pstmt.close();
            
      // Return SUCCESS statuscode
      response.setStatusCode(0);
    }
    catch (SQLException e)
    {
      log.error("Got an exception: " + e.getMessage(), e);
      String msg = e.getMessage();
      // Line breaks are turned into spaces so the message travels as single-line response text.
      msg=msg.replace('\n', ' ');
      msg=msg.replace('\r', ' ');
      response.setStatusCode(2);
      response.setText(msg);
      return response;
    }
    catch (NamingException e)
    {
      log.error("Got an exception: " + e.getMessage(), e);
      String msg = e.getMessage();
      msg=msg.replace('\n', ' ');
      msg=msg.replace('\r', ' ');
      response.setStatusCode(2);
      response.setText(msg);
      return response;
    }
    catch (Exception e)
    {
      log.error("Got an exception: " + e.getMessage(), e);
      String msg = e.getMessage();
      // Unlike SQL and naming errors, a general exception such as NullPointerException may carry
      // no message, so the replacements are guarded and the response text may be null.
      if(msg != null)
      {
        msg=msg.replace('\n', ' ');
        msg=msg.replace('\r', ' ');
      }
      response.setStatusCode(2);
      response.setText(msg);
      return response;
    }
    finally
    {
      // finally also runs after the early returns in the catch blocks, so the statement and any
      // locally opened connection are released on every path.
      ConnectionFactory.cleanUp(pstmt, rs);
      if(local_conn)
      {
        ConnectionFactory.cleanUp(conn);
      }
    }

    return response;
  }
}
