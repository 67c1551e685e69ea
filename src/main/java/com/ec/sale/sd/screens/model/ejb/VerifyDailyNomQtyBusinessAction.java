/*
 * Aggregates sub-daily nominations to daily by calling the stored procedure
 * aggregateSubDailyToDaily for one contract, delivery point and day, attributed to the session
 * user. init stores the event document and state id, and logs the document as XML when debug
 * logging is on. execute uses the supplied connection or opens and closes its own. Execute returns
 * a UserEventResponse with status 0 on success or status 2 with a one-line error message.
 */
package com.ec.sale.sd.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.dom4j.Document;

/**
 * Business action that aggregates sub-daily nominations to daily.
 */
public class VerifyDailyNomQtyBusinessAction extends AbstractBusinessAction
{
  /**
   * Logging here goes through this log4j Category rather than the inherited log field.
   */
  private Category cat = Category.getInstance(VerifyDailyNomQtyBusinessAction.class.getName());
  /**
   * Set in init from the user event and available to subclasses.
   */
  protected Document eventDoc = null;
  /**
   * State id of the triggering event, recorded at the end of init.
   */
  protected String stateId = null;

  public Object execute(Connection conn) throws BusinessActionExecuteException
  {
    UserEventResponse response = new UserEventResponse();
    boolean local_conn = false;
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
      // local_conn marks a connection opened here, so that only that connection is closed in
      // finally.
      if(conn == null || conn.isClosed())
      {
        conn = ConnectionFactory.getConnection();
        local_conn = true;
      }

      // Get main parameters
      String dayTime = userEvent.getParameter("RetrieveArgs.daily_data.DAYTIME");
      String contractObjectID = userEvent.getParameter("RetrieveArgs.daily_data.OBJECT_ID");
      String deliverypointObjectID = userEvent.getParameter("RetrieveArgs.daily_data.DELIVERY_POINT_ID");
      String user = ECSessionContext.getUserId();
      
      // The four binds must follow the procedure's parameter order. dayTime must match the pattern
      // with a literal T, e.g. yyyy-MM-ddTHH:mm:ss.
      String sqlString = "{call EcDp_Contract_Nomination.aggregateSubDailyToDaily(?,?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?)}";
      pstmt = conn.prepareCall(sqlString);
      pstmt.setString(1 , contractObjectID);
      pstmt.setString(2 , deliverypointObjectID);
      pstmt.setString(3 , dayTime);
      pstmt.setString(4 , user);
            
      pstmt.execute();
      pstmt.close();
            
      // Return SUCCESS statuscode
      response.setStatusCode(0);
    }
    catch (SQLException e)
    {
      cat.error("Got an exception: " + e.getMessage(), e);
      String msg = e.getMessage();
      // Carriage returns and newlines become spaces so the message fits in single-line response
      // text.
      msg=msg.replace('\n', ' ');
      msg=msg.replace('\r', ' ');
      response.setStatusCode(2);
      response.setText(msg);
      return response;
    }
    catch (NamingException e)
    {
      cat.error("Got an exception: " + e.getMessage(), e);
      String msg = e.getMessage();
      msg=msg.replace('\n', ' ');
      msg=msg.replace('\r', ' ');
      response.setStatusCode(2);
      response.setText(msg);
      return response;
    }
    catch (Exception e)
    {
      cat.error("Got an exception: " + e.getMessage(), e);
      String msg = e.getMessage();
      // General exceptions may have a null message, so it is only cleaned when present.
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
      // These cleanup steps run on every path, including the returns from the catch blocks.
      ConnectionFactory.cleanUp(pstmt, rs);
      if(local_conn)
      {
        ConnectionFactory.cleanUp(conn);
      }
    }

    return response;
  }
  
  /**
   * Initializes the action from the user event.
   */
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
  {
    // Base initialisation runs before the event document is read.
    super.init(userEvent);
    this.eventDoc = userEvent.getDocument();
    // The document is serialised only when debug is enabled, so the IOException path exists only
    // then.
    if(cat.isDebugEnabled())
    {
      try
      {
        cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
      }
      catch(IOException e)
      {
        // A serialisation failure aborts initialisation before stateId is recorded.
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }
    stateId = userEvent.getStateID();
  }  
}
