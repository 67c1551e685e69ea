/*
 * Checks that the unit-price validation succeeds only when the contract has a unit price row at
 * its own start date. Otherwise the action answers with status 2 and a message naming that date.
 */
package com.ec.sale.pr.screens.model.ejb;

import static com.ec.sale.Events.run;
import static com.ec.sale.Events.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ec.eccore.controller.event.UserEventResponse;

import org.junit.jupiter.api.Test;

class ValidateUnitPriceBusinessActionTest {

	/**
	 * The contract comes from the request param. The data object's DAYTIME of 2024-02-01 has a
	 * price row for both contracts, so the two outcomes can only differ because of the start date.
	 */
	private static UserEventResponse validate(String contract) throws Exception {
		return (UserEventResponse) run("<event class='com.ec.sale.pr.screens.model.ejb.ValidateUnitPriceBusinessAction' user='anna'>"
				+ "<param name='RetrieveArgs.nav.GAS_SALES_CONTRACT_OBJECT_ID' value='" + contract + "'/>"
				+ "<data><object name='GSCONTR_UNIT_PRICE'><property name='DAYTIME' datavalue='2024-02-01T00:00:00'/></object></data></event>");
	}

	@Test
	void refusesAContractWithoutAUnitPriceAtItsStartDate() throws Exception {
		// Both contracts start on 2024-01-01. SC1 has prices on 2024-01-01 and 2024-02-01, while
		// SC2 has a price only on 2024-02-01.
		sql("delete from sales_contract; delete from sctr_unit_price;"
				+ "insert into sales_contract values ('SC1', date '2024-01-01'), ('SC2', date '2024-01-01');"
				+ "insert into sctr_unit_price values ('SC1', date '2024-01-01'), ('SC1', date '2024-02-01'), ('SC2', date '2024-02-01')");

		UserEventResponse priced = validate("SC1");
		UserEventResponse unpriced = validate("SC2");

		assertEquals(0, priced.getStatusCode());
		// On success the response has no text at all.
		assertNull(priced.getText());
		assertEquals(2, unpriced.getStatusCode());
		assertEquals("No unit price exist at contract start date [2024-01-01]", unpriced.getText());
	}
}
