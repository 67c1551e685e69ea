/*
 * Checks the three actions that sum one day's sub-daily values into a daily row stamped with the
 * event's user. Two of them write daily_dispatching, each under its own class name, and one writes
 * daily_nomination. The sub-daily data is seeded once. It includes rows that differ from the
 * wanted ones in one key or lie just outside the day, so each sum shows what it leaves out.
 */
package com.ec.sale.sd.screens.model.ejb;

import static com.ec.sale.Events.rows;
import static com.ec.sale.Events.run;
import static com.ec.sale.Events.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.eccore.controller.event.UserEventResponse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SubDailyToDailyActionsTest {

	@BeforeAll
	static void subDailyValues() throws Exception {
		// The rows at 2024-03-02 00:00 (99) and 2024-02-29 18:00 (1) fall outside the day
		// 2024-03-01. The ST2, DP2 and FUEL rows each differ in a single key.
		sql("delete from sub_daily_dispatching; delete from daily_dispatching; delete from sub_daily_nomination; delete from daily_nomination;"
				+ "insert into sub_daily_dispatching values ('PC1', 'ST1', 'PREDICTED_EXP', timestamp '2024-03-01 06:00:00', 10),"
				+ " ('PC1', 'ST1', 'PREDICTED_EXP', timestamp '2024-03-01 23:00:00', 15), ('PC1', 'ST1', 'PREDICTED_EXP', timestamp '2024-03-02 00:00:00', 99),"
				+ " ('PC1', 'ST2', 'PREDICTED_EXP', timestamp '2024-03-01 06:00:00', 7), ('PC1', 'ST1', 'FUEL', timestamp '2024-03-01 06:00:00', 2),"
				+ " ('PC1', 'ST1', 'FUEL', timestamp '2024-03-01 18:00:00', 3);"
				+ "insert into sub_daily_nomination values ('C1', 'DP1', timestamp '2024-03-01 06:00:00', 100),"
				+ " ('C1', 'DP1', timestamp '2024-03-01 18:00:00', 50), ('C1', 'DP2', timestamp '2024-03-01 06:00:00', 7),"
				+ " ('C1', 'DP1', timestamp '2024-02-29 18:00:00', 1)");
	}

	private static List<String> daily(String className) throws Exception {
		// Filters by class_name because both dispatching actions write the same table.
		return rows("select profit_centre_id, stream_id, attribute_name, daytime, value, last_updated_by from daily_dispatching"
				+ " where class_name = '" + className + "'");
	}

	@Test
	void aggregatesTheNglExportOfTheProfitCentresStream() throws Exception {
		// The stream ST1 appears only in the selected object's id, after the second '$'.
		String event = "<event class='com.ec.sale.sd.screens.model.ejb.NglExportBusinessAction' user='anna'>"
				+ "<param name='RetrieveArgs.daily_ngl_export.DAYTIME' value='2024-03-01T00:00:00'/>"
				+ "<param name='RetrieveArgs.daily_ngl_export.OBJECT_ID' value='PC1'/>"
				+ "<data><object name='GAS_SUB_DAY_NGL_EXPORT'><id>PC1$2024-03-01T06:00:00$ST1</id></object></data></event>";

		assertEquals(0, ((UserEventResponse) run(event)).getStatusCode());
		sql("update sub_daily_dispatching set value = 20 where value = 10");
		// The second run updates the same daily row instead of adding one: 20 + 15 = 35. The 99 at
		// midnight of 2024-03-02 is not counted.
		run(event);

		assertEquals(List.of("PC1|ST1|PREDICTED_EXP|2024-03-01 00:00:00|35|anna"), daily("GAS_DAY_NGL_EXPORT"));
	}

	@Test
	void aggregatesTheWetGasExportAndFuelOfTheSelectedStream() throws Exception {
		// The stream and attribute come from the selector params, so only ST1's FUEL rows are
		// summed: 2 + 3 = 5.
		run("<event class='com.ec.sale.sd.screens.model.ejb.WetGasExpAndFuelBusinessAction' user='bob'>"
				+ "<param name='RetrieveArgs.daily_wet_gas.DAYTIME' value='2024-03-01T00:00:00'/>"
				+ "<param name='RetrieveArgs.daily_wet_gas.OBJECT_ID' value='PC1'/>"
				+ "<param name='RetrieveArgs.subdaily_selector.STREAM_ID' value='ST1'/>"
				+ "<param name='RetrieveArgs.subdaily_selector.ATTRIBUTE_NAME' value='FUEL'/></event>");

		assertEquals(List.of("PC1|ST1|FUEL|2024-03-01 00:00:00|5|bob"), daily("GAS_DAY_EXP_AND_FUEL"));
	}

	@Test
	void aggregatesTheContractsNominationsAtTheDeliveryPoint() throws Exception {
		UserEventResponse response = (UserEventResponse) run("<event class='com.ec.sale.sd.screens.model.ejb.VerifyDailyNomQtyBusinessAction' user='carl'>"
				+ "<param name='RetrieveArgs.daily_data.DAYTIME' value='2024-03-01T00:00:00'/>"
				+ "<param name='RetrieveArgs.daily_data.OBJECT_ID' value='C1'/>"
				+ "<param name='RetrieveArgs.daily_data.DELIVERY_POINT_ID' value='DP1'/></event>");

		assertEquals(0, response.getStatusCode());
		// DP1 on 2024-03-01 gives 100 + 50 = 150. The previous day's 1 and DP2's 7 are left out.
		assertEquals(List.of("C1|DP1|2024-03-01 00:00:00|150|carl"),
				rows("select contract_id, delivery_point_id, daytime, nom_qty, last_updated_by from daily_nomination"));
	}
}
