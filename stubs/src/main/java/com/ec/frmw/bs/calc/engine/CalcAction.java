// Stand-in for EC's calculation engine (frmw), which is not rebuilt here: it records the run it is asked for as one
// row of CALC_RUN in the stand-in database and answers status 0.
package com.ec.frmw.bs.calc.engine;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CalcAction {

	private static final String[] PARAMETERS = { "jobid", "contract_id", "price_object_id", "startdate", "enddate",
			"period", "batch_run_no", "context" };

	private UserEvent userEvent;

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.userEvent = userEvent;
	}

	public Object execute(Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("insert into calc_run (" + String.join(", ", PARAMETERS)
					+ ") values (?, ?, ?, ?, ?, ?, ?, ?)");
			for (int i = 0; i < PARAMETERS.length; i++) {
				pstmt.setString(i + 1, userEvent.getParameter(PARAMETERS[i]));
			}
			pstmt.executeUpdate();
		} finally {
			ConnectionFactory.cleanUp(pstmt, null);
		}
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
		return response;
	}
}
