/*
 * Checks the two allocation validation actions, which decide whether a run may go. The cases cover
 * an approved run already in the period, a locked month, the month bounds of a yearly run, and the
 * forecast of an approved run. The data is seeded once for all cases. validate() sends every value
 * as a request param and reports the result as "status: text".
 */
package com.ec.sale.sa.screens.model.ejb;

import static com.ec.sale.Events.run;
import static com.ec.sale.Events.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.eccore.controller.event.UserEventResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ValidateAllocationActionTest {

	private static final String PROCEED = "0: Proceed to Allocate";
	private static final String APPROVED = "2: This allocation can't be run since there already exists an approved run for one or more of these objects in this period.";

	@BeforeAll
	static void runs() throws Exception {
		// Allocation into locked months is switched off (N), and 2023-11 is locked. JOB1 is
		// approved for group GRP on 2024-02-10, and CALC_Y is approved for VA1 on 2025-06-01. JOB2
		// is approved for VA1 under forecast FC1 on 2024-02-10.
		sql("delete from contract; delete from contract_version; delete from dv_contract_group_list; delete from alloc_job_log;"
				+ "delete from ctrl_system_attribute; delete from locked_month; delete from forecast;"
				+ "insert into contract values ('VA1', date '2020-01-01', null);"
				+ "insert into contract_version values ('VA1', date '2020-01-01', null, 'CALC_D', 'CALC_M', 'CALC_Y', 1);"
				+ "insert into dv_contract_group_list values ('GRP', 'VA1', date '2020-01-01', null);"
				+ "insert into ctrl_system_attribute values ('ALLOW_ALLOC_LOCK_MONTH', 'N');"
				+ "insert into locked_month values (date '2023-11-01');"
				+ "insert into forecast values ('FC1');"
				+ "insert into alloc_job_log values ('JOB1', null, 'A', date '2024-02-10', 'GRP', null, null),"
				+ " ('CALC_Y', null, 'A', date '2025-06-01', null, 'VA1', null), ('JOB2', null, 'A', date '2024-02-10', null, 'VA1', 'FC1')");
	}

	private static String validate(String action, String period, String from, String to, String job, String forecast) throws Exception {
		StringBuilder event = new StringBuilder("<event class='com.ec.sale.sa.screens.model.ejb." + action + "' user='anna'><args>");
		// ref_object_id is set to VA1 only when a forecast is given.
		String[][] args = { { "period", period }, { "startdate", from }, { "enddate", to }, { "jobid", job },
				{ "calc_collection_id", "GRP" }, { "ref_object_id", forecast.isEmpty() ? "" : "VA1" }, { "forecast_id", forecast } };
		for (String[] arg : args) {
			// Each arg's value names a request param of the same name, so the action reads the
			// value from the params added below.
			event.append("<arg name='" + arg[0] + "' value='" + arg[0] + "' valuetype='requestParam'/>");
		}
		event.append("</args>");
		for (String[] arg : args) {
			event.append("<param name='" + arg[0] + "' value='" + arg[1] + "'/>");
		}
		UserEventResponse response = (UserEventResponse) run(event + "</event>");
		// Joins status and text, so the expected strings begin with "0: " or "2: ".
		return response.getStatusCode() + ": " + response.getText();
	}

	/**
	 * Worked cases. A DAY run from 2023-11-30 with no end touches the locked month 2023-11, which
	 * runs up to 2023-12-01. A YR run from 2024-01-01 with no end reaches the 2025-06-01 approved
	 * CALC_Y, but ending in 2024-12 does not. JOB2 blocks FC1 in February, but not in March and
	 * not for FC2.
	 */
	@ParameterizedTest
	@CsvSource({
			"ValidateAllocationAction, MTH, 2024-03-01T00:00:00, 2024-03-01T00:00:00, '', '', PROCEED",
			"ValidateAllocationAction, MTH, 2024-02-01T00:00:00, 2024-02-01T00:00:00, JOB1, '', APPROVED",
			"ValidateAllocationAction, DAY, 2023-11-30T00:00:00, '', '', '', 2: This allocation can't be run since it overlaps with the locked month 2023-11.",
			"ValidateAllocationAction, YR, 2024-02-01T00:00:00, 2024-12-01T00:00:00, '', '', 2: This is a yearly calculation. The from month must be January and the to month must be December.",
			"ValidateAllocationAction, YR, 2024-01-01T00:00:00, '', '', '', APPROVED",
			"ValidateAllocationAction, YR, 2024-01-01T00:00:00, 2024-12-01T00:00:00, '', '', PROCEED",
			"ValidateAllocationActionForecast, MTH, 2024-02-01T00:00:00, 2024-02-01T00:00:00, JOB2, FC1, APPROVED",
			"ValidateAllocationActionForecast, MTH, 2024-03-01T00:00:00, 2024-03-01T00:00:00, JOB2, FC1, PROCEED",
			"ValidateAllocationActionForecast, MTH, 2024-02-01T00:00:00, 2024-02-01T00:00:00, JOB2, FC2, PROCEED" })
	void checksTheAllocationRunMayGo(String action, String period, String from, String to, String job, String forecast, String expected)
			throws Exception {
		// Expands the short names PROCEED and APPROVED into the full messages, which keeps the CSV
		// rows short.
		assertEquals(expected.equals("PROCEED") ? PROCEED : expected.equals("APPROVED") ? APPROVED : expected,
				validate(action, period, from, to, job, forecast));
	}
}
