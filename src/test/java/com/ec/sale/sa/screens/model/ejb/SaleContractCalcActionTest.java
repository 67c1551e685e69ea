/*
 * Checks the sale calculation action, which logs a batch row, writes one calc_run row per contract
 * or price object it calculates, and returns the batch's run number as BATCH_NO. Host.bindBeans()
 * runs once before all tests. Before each test, the contracts, versions, group members, price
 * objects and calc_run are seeded afresh. The trigger test adds a second, concurrent log row
 * through OtherRun to check that the returned batch number still points at this run's row.
 */
package com.ec.sale.sa.screens.model.ejb;

import static com.ec.sale.Events.rows;
import static com.ec.sale.Events.run;
import static com.ec.sale.Events.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.host.Host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.h2.api.Trigger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SaleContractCalcActionTest {

	@BeforeAll
	static void container() throws Exception {
		Host.bindBeans();
	}

	@BeforeEach
	void contracts() throws Exception {
		// C1 has only a monthly job (CALC_M1). C2 has a monthly job (CALC_M2) and a yearly job
		// (CALC_Y2). C3 has no job, so it never reaches calc_run. C1 joins G1 only from
		// 2024-03-10, and C2 ends on 2024-06-15.
		sql("delete from contract; delete from contract_version; delete from dv_contract_group_list; delete from calc_run;"
				+ "delete from product_price; delete from product_price_version; delete from dv_price_group_list;"
				+ "insert into contract values ('C1', date '2024-01-01', null), ('C2', date '2023-06-15', date '2024-06-15'), ('C3', date '2024-01-01', null);"
				+ "insert into contract_version values ('C1', date '2024-01-01', null, null, 'CALC_M1', null, 2),"
				+ " ('C2', date '2023-06-15', date '2024-06-15', null, 'CALC_M2', 'CALC_Y2', 1), ('C3', date '2024-01-01', null, null, null, null, 3);"
				+ "insert into dv_contract_group_list values ('G1', 'C1', date '2024-03-10', null), ('G1', 'C2', date '2023-01-01', null),"
				+ " ('G1', 'C3', date '2023-01-01', null);"
				+ "insert into product_price values ('P1', date '2024-01-01', null);"
				+ "insert into product_price_version values ('P1', date '2024-01-01', null, 'PCALC1', 1);"
				+ "insert into dv_price_group_list values ('PG1', 'P1', date '2024-01-01', null)");
	}

	private static UserEventResponse calculate(String context, String period, String start, String end, String group, String object) throws Exception {
		// A null period, group or object leaves out its param entirely, while an empty string is
		// still sent as an empty param.
		return (UserEventResponse) run("<event class='com.ec.sale.sa.screens.model.ejb.SaleContractCalcAction' user='anna'>"
				+ "<param name='context' value='" + context + "'/>" + (period == null ? "" : "<param name='period' value='" + period + "'/>")
				+ "<param name='startdate' value='" + start + "'/><param name='enddate' value='" + end + "'/>"
				+ (group == null ? "" : "<param name='calc_collection_id' value='" + group + "'/>")
				+ (object == null ? "" : "<param name='object_id' value='" + object + "'/>") + "</event>");
	}

	@Test
	void runsTheMonthlyCalculationOfEachContractOfTheGroupAsOneBatch() throws Exception {
		UserEventResponse response = calculate("EC_SALE_SA", "MTH", "2024-01-01T00:00:00", "2024-12-01T00:00:00", "G1", null);

		Object batch = response.getAttribute("BATCH_NO");
		assertEquals(0, response.getStatusCode());
		assertEquals(List.of(batch + "|2024-01-01 00:00:00|2024-12-01 00:00:00|G1|null|MTH|SUCCESS"),
				rows("select run_no, daytime, end_date, calc_collection_id, contract_id, period, exit_status from tv_calc_sale_cntr_batch_log where run_no = " + batch));
		// C2 runs from the requested start 2024-01-01 to 2024-07-01, the first of the month after
		// its end 2024-06-15. C1 runs from 2024-03-01, the month of its 2024-03-10 group entry, to
		// the requested end 2024-12-01.
		assertEquals(List.of("CALC_M2|C2|null|2024-01-01T00:00:00|2024-07-01T00:00:00|MTH|" + batch + "|EC_SALE_SA",
				"CALC_M1|C1|null|2024-03-01T00:00:00|2024-12-01T00:00:00|MTH|" + batch + "|EC_SALE_SA"), rows("select * from calc_run"));
	}

	@Test
	void runsAYearlyCalculationFromTheFirstOfTheContractsYearToTheFirstOfTheYearAfterItsEnd() throws Exception {
		calculate("EC_SALE_SA", "YR", "2022-01-01T00:00:00", "2026-01-01T00:00:00", null, "C2");

		// C2 started on 2023-06-15, so the run starts on 2023-01-01. It ended on 2024-06-15, so
		// the run ends on 2025-01-01. Both dates lie inside the requested 2022 to 2026 range.
		assertEquals(List.of("CALC_Y2|2023-01-01T00:00:00|2025-01-01T00:00:00"), rows("select jobid, startdate, enddate from calc_run"));
	}

	@Test
	void runsThePriceCalculationOfAPriceObject() throws Exception {
		UserEventResponse response = calculate("EC_SALE_PR", "DAY", "2024-03-01T00:00:00", "2024-04-01T00:00:00", null, "P1");

		Object batch = response.getAttribute("BATCH_NO");
		assertEquals(List.of("P1|DAY|SUCCESS"), rows("select price_object_id, period, exit_status from tv_calc_price_batch_log where run_no = " + batch));
		// The price job PCALC1 takes the requested dates and the DAY period unchanged.
		assertEquals(List.of("PCALC1|null|P1|2024-03-01T00:00:00|2024-04-01T00:00:00|DAY|" + batch + "|EC_SALE_PR"), rows("select * from calc_run"));
	}

	@Test
	void numbersTheBatchByItsOwnLogRowWhenAnotherRunLogsMeanwhile() throws Exception {
		// The trigger inserts another run's log row from a second connection while this run's row
		// is being inserted, so two batches are logged at once.
		sql("create trigger other_run after insert on tv_calc_sale_cntr_batch_log for each row call \"" + OtherRun.class.getName() + "\"");
		// The finally block drops the trigger even if an assertion fails, so no later test gets
		// extra log rows.
		try {
			UserEventResponse response = calculate("EC_SALE_SA", "MTH", "2024-01-01T00:00:00", "2024-12-01T00:00:00", "G1", null);

			Object batch = response.getAttribute("BATCH_NO");
			assertEquals(List.of("G1|SUCCESS"), rows("select calc_collection_id, exit_status from tv_calc_sale_cntr_batch_log where run_no = " + batch));
			// Both calc_run rows (C2 and C1) must carry this run's batch number, not the other
			// run's.
			assertEquals(List.of(batch + "", batch + ""), rows("select batch_run_no from calc_run"));
		} finally {
			sql("drop trigger other_run");
		}
	}

	/** Another run that logs its batch, and commits, while this run logs its own. */
	public static class OtherRun implements Trigger {
		/**
		 * The trigger keeps no state, so init, close and remove do nothing.
		 */
		public void init(Connection conn, String schema, String trigger, String table, boolean before, int type) {
		}

		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
			// Skips the row the trigger inserts itself, whose collection is OTHER. Without this
			// check, that insert would fire the trigger again, and this would repeat without end.
			if (!"OTHER".equals(newRow[4])) {
				// Opens its own connection to the same database URL as ConnectionFactory, with the
				// in-memory "ec" database as the default. JDBC auto-commit then commits the insert
				// apart from this run's transaction.
				try (Connection other = DriverManager.getConnection(System.getProperty(ConnectionFactory.URL_PROPERTY, "jdbc:h2:mem:ec"))) {
					other.createStatement().execute("insert into tv_calc_sale_cntr_batch_log (calc_collection_id, exit_status) values ('OTHER', 'RUNNING')");
				}
			}
		}

		public void close() {
		}

		public void remove() {
		}
	}

	@Test
	void reportsACalculationWithoutAPeriodAsAFailedBatch() throws Exception {
		// With no period param the calculation fails. A batch number is still returned, and its
		// log row ends as FAILURE.
		UserEventResponse response = calculate("EC_SALE_SA", null, "2024-01-01T00:00:00", "2024-12-01T00:00:00", "G1", null);

		assertEquals(2, response.getStatusCode());
		assertEquals(List.of("FAILURE"), rows("select exit_status from tv_calc_sale_cntr_batch_log where run_no = " + response.getAttribute("BATCH_NO")));
	}

	@Test
	void runsThePriceCalculationsOfTheGroupWhenThePriceObjectIsLeftEmpty() throws Exception {
		// An empty object_id counts as no object, so the group PG1 is used, which gives P1's job.
		calculate("EC_SALE_PR", "DAY", "2024-03-01T00:00:00", "2024-04-01T00:00:00", "PG1", "");

		assertEquals(List.of("PCALC1|P1"), rows("select jobid, price_object_id from calc_run"));
	}
}
