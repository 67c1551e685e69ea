/*
 * Checks that the contract unit transformer sets the dataunit and viewunit attributes of class
 * properties from the contract_attribute values valid at DAYTIME. The attributes are seeded once
 * for all tests. transform() pairs the ATTRIBUTES list with the UNITS list by position, so NOM_QTY
 * takes NOM_UOM, DEL_QTY takes DEL_VOL_UOM and MASS takes DEL_MASS_UOM.
 */
package com.ec.sale.co.screens.model.web;

import static com.ec.sale.Events.run;
import static com.ec.sale.Events.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dom4j.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContractUnitTransformerTest {

	@BeforeAll
	static void attributes() throws Exception {
		// NOM_UOM has an older MJ row that ends on 2024-01-01, so at 2024-03-01 only SM3 is valid.
		// DEL_MASS_UOM has no row at all.
		sql("delete from contract_attribute where object_id = 'CU1';"
				+ "insert into contract_attribute values ('CU1', 'NOM_UOM', date '2024-01-01', null, 'SM3'),"
				+ " ('CU1', 'NOM_UOM', date '2023-01-01', date '2024-01-01', 'MJ'), ('CU1', 'DEL_VOL_UOM', date '2024-01-01', null, 'MSM3'),"
				+ " ('CU1', 'CURRENCY', date '2024-01-01', null, 'NOK')");
	}

	private static Document transform(String unitType) throws Exception {
		return (Document) run("<event class='com.ec.sale.co.screens.model.web.ContractUnitTransformer'><args>"
				+ "<arg name='CONTRACT_ID' value='CU1'/><arg name='DAYTIME' value='2024-03-01T00:00:00'/><arg name='UNIT_TYPE' value='" + unitType + "'/>"
				+ "<arg name='ATTRIBUTES' value='NOM_QTY;DEL_QTY;MASS'/><arg name='UNITS' value='NOM_UOM;DEL_VOL_UOM;DEL_MASS_UOM'/></args>"
				+ "<data><class name='NOM'><property name='NOM_QTY'/><property name='DEL_QTY'/><property name='MASS'/><property name='OTHER'/></class></data></event>");
	}

	/**
	 * Returns "dataunit,viewunit". A missing attribute reads as an empty string, so "," means the
	 * property got no unit.
	 */
	private static String units(Document doc, String property) {
		return doc.valueOf("/data/class/property[@name='" + property + "']/@dataunit") + ","
				+ doc.valueOf("/data/class/property[@name='" + property + "']/@viewunit");
	}

	@Test
	void putsTheContractUnitsValidAtTheDayOnTheProperties() throws Exception {
		Document doc = transform("");

		assertEquals("SM3,SM3", units(doc, "NOM_QTY"));
		assertEquals("MSM3,MSM3", units(doc, "DEL_QTY"));
		// MASS maps to DEL_MASS_UOM, which has no value, and OTHER is not in ATTRIBUTES, so
		// neither one gets a unit.
		assertEquals(",", units(doc, "MASS"));
		assertEquals(",", units(doc, "OTHER"));
	}

	@Test
	void showsUnitPricesPerContractCurrency() throws Exception {
		Document doc = transform("UNIT_PRICE");

		// With UNIT_TYPE UNIT_PRICE, each unit gets "/" and the contract's CURRENCY (NOK)
		// appended: SM3 becomes SM3/NOK.
		assertEquals("SM3/NOK,SM3/NOK", units(doc, "NOM_QTY"));
		assertEquals("MSM3/NOK,MSM3/NOK", units(doc, "DEL_QTY"));
	}
}
