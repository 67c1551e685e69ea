/*
 * Checks that the sales dispatching transformer puts the view and data units of the dispatching
 * row, as mapped for the screen, onto each property listed in ATTRIBUTES.
 */
package com.ec.sale.sd.screens.model.web;

import static com.ec.sale.Events.run;
import static com.ec.sale.Events.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

class SalesDispatchingTransformerTest {

	private static Document transform(String objectId) throws Exception {
		return (Document) run("<event class='com.ec.sale.sd.screens.model.web.SalesDispatchingTransformer'><args>"
				+ "<arg name='OBJECT_ID' value='" + objectId + "'/><arg name='SCREEN_NAME' value='SALES_DISPATCH'/><arg name='ATTRIBUTES' value='QTY;ACT_QTY'/></args>"
				+ "<data><class name='DISP'><property name='QTY'/><property name='ACT_QTY'/><property name='OTHER'/></class></data></event>");
	}

	@Test
	void putsTheRowsViewAndDbUnitsOnTheProperties() throws Exception {
		// For SALES_DISPATCH, row DR1 maps to view unit MSCM and data unit SM3. DR2 is mapped only
		// for another screen.
		sql("delete from dispatching_row_mapping; insert into dispatching_row_mapping values ('SALES_DISPATCH', 'DR1', 'MSCM', 'SM3'),"
				+ " ('OTHER_SCREEN', 'DR2', 'MJ', 'GJ')");

		Document doc = transform("DR1");

		assertEquals("MSCM/SM3", doc.valueOf("/data/class/property[@name='QTY']/@viewunit") + "/" + doc.valueOf("/data/class/property[@name='QTY']/@dataunit"));
		assertEquals("MSCM/SM3", doc.valueOf("/data/class/property[@name='ACT_QTY']/@viewunit") + "/" + doc.valueOf("/data/class/property[@name='ACT_QTY']/@dataunit"));
		// OTHER is not in ATTRIBUTES, so it gets no unit.
		assertEquals("", doc.valueOf("/data/class/property[@name='OTHER']/@viewunit"));
		// DR2 has no mapping for SALES_DISPATCH, so no property anywhere gets a viewunit.
		assertEquals(0, transform("DR2").selectNodes("//@viewunit").size());
	}
}
