/*
 * Checks the profit-centre connect and move actions by running event XML through the host and
 * reading back nompnt_pc_conn. Each test starts from an empty table, may seed one connection row,
 * runs an event built by event(), and then compares the table's rows, sorted by profit centre and
 * daytime, with the expected text. The parameterized test leaves one argument empty or malformed
 * per case and expects the action to refuse it with a matching message.
 */
package com.ec.sale.co.screens.model.ejb;

import static com.ec.sale.Events.rows;
import static com.ec.sale.Events.run;
import static com.ec.sale.Events.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ProfitCentreActionsTest {

	/**
	 * Builds the event for either action. NOMPNT_ID is read from the request param
	 * RetrieveArgs.nav.NOMPNT_ID, and DATE is read from the DAYTIME property of the PC_CONN data
	 * object. TO_NOMPNT_ID is always NP2, so a move always goes to NP2. An empty string passed in
	 * is written as an empty attribute value.
	 */
	private static String event(String action, String pcs, String nompnt, String date, String company) {
		return "<event class='com.ec.sale.co.screens.model.ejb." + action + "' user='anna'>"
				+ "<param name='RetrieveArgs.nav.NOMPNT_ID' value='" + nompnt + "'/><args>"
				+ "<arg name='PROFIT_CENTRES' value='" + pcs + "'/>"
				+ "<arg name='NOMPNT_ID' value='RetrieveArgs.nav.NOMPNT_ID' valuetype='requestParam'/>"
				+ "<arg name='TO_NOMPNT_ID' value='NP2'/>"
				+ "<arg name='DATE' value='DAYTIME' valuetype='property'/>"
				+ "<arg name='COMPANY_ID' value='" + company + "'/></args>"
				+ "<data><object name='PC_CONN'><property name='DAYTIME' datavalue='" + date + "'/></object></data></event>";
	}

	private static List<String> connections() throws Exception {
		// Each row comes back as its columns joined by '|', and a null end_date prints as "null",
		// so an open connection ends in "|null".
		return rows("select profit_centre_id, nompnt_id, company_id, daytime, end_date from nompnt_pc_conn"
				+ " order by profit_centre_id, daytime");
	}

	@BeforeEach
	void noConnections() throws Exception {
		// Clears the table before every test, so no test sees rows left by another.
		sql("delete from nompnt_pc_conn");
	}

	@Test
	void connectsTheProfitCentresFromTheDate() throws Exception {
		UserEventResponse response = (UserEventResponse) run(event("ProfitCentreConnectAction", "PC1,PC2", "NP1", "2024-03-01T00:00:00", "CO1"));

		assertEquals(0, response.getStatusCode());
		// "PC1,PC2" gives one open row for each profit centre, both from the same DAYTIME and
		// company.
		assertEquals(List.of("PC1|NP1|CO1|2024-03-01 00:00:00|null", "PC2|NP1|CO1|2024-03-01 00:00:00|null"), connections());
	}

	@Test
	void movesTheProfitCentresFromTheDate() throws Exception {
		sql("insert into nompnt_pc_conn values ('PC1', 'NP1', 'CO1', date '2024-01-01', null)");

		run(event("ProfitCentreMoveAction", "PC1", "NP1", "2024-03-01T00:00:00", "CO1"));

		// The old row is closed at the move date and the NP2 row opens at that same instant, so
		// there is neither a gap nor an overlap. Ordering by daytime puts the closed row first.
		assertEquals(List.of("PC1|NP1|CO1|2024-01-01 00:00:00|2024-03-01 00:00:00", "PC1|NP2|CO1|2024-03-01 00:00:00|null"), connections());
	}

	@Test
	void refusesToMoveAProfitCentreThatIsNotConnected() throws Exception {
		// This connection starts on 2024-04-01, after the 2024-03-01 move date, so no connection
		// is open to NP1 at the move date.
		sql("insert into nompnt_pc_conn values ('PC1', 'NP1', 'CO1', date '2024-04-01', null)");

		BusinessActionExecuteException e = assertThrows(BusinessActionExecuteException.class,
				() -> run(event("ProfitCentreMoveAction", "PC1", "NP1", "2024-03-01T00:00:00", "CO1")));

		// The database message is two causes deep. Its date ends in ".0" because it is the
		// Timestamp's text form.
		assertEquals("Profit centre PC1 has no open connection to nomination point NP1 at 2024-03-01 00:00:00.0",
				e.getCause().getCause().getMessage());
		// The refused move leaves the seeded row as it was and adds no NP2 row.
		assertEquals(List.of("PC1|NP1|CO1|2024-04-01 00:00:00|null"), connections());
	}

	/**
	 * Each case blanks one argument. The last case gives a date without a time part, so the date
	 * fails to parse.
	 */
	@ParameterizedTest
	@CsvSource({ "ProfitCentreConnectAction, '', NP1, 2024-03-01T00:00:00, CO1, Missing Profit Centres",
			"ProfitCentreMoveAction, PC1, '', 2024-03-01T00:00:00, CO1, Missing New Nomination Point",
			"ProfitCentreConnectAction, PC1, NP1, '', CO1, Missing New Date",
			"ProfitCentreMoveAction, PC1, NP1, 2024-03-01T00:00:00, '', Missing Company Id",
			"ProfitCentreConnectAction, PC1, NP1, 2024-03-01, CO1, Error parsing date 2024-03-01" })
	void refusesAMissingOrWrongArgument(String action, String pcs, String nompnt, String date, String company, String message) {
		BusinessActionExecuteException e = assertThrows(BusinessActionExecuteException.class,
				() -> run(event(action, pcs, nompnt, date, company)));

		// Unlike the database failure above, these messages are on the thrown exception itself.
		assertEquals(message, e.getMessage());
	}
}
