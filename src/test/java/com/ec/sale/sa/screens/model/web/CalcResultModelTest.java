/*
 * Checks that the calculation result model reads the rows of the table named by the data class and
 * returns them as objects whose properties carry datavalues. A property that is no column gives a
 * null result, and any other DAO error comes back wrapped in a ViewEventException. The table is
 * created if missing and holds one row.
 */
package com.ec.sale.sa.screens.model.web;

import static com.ec.sale.Events.run;
import static com.ec.sale.Events.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.view.web.ViewEventException;

import org.dom4j.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalcResultModelTest {

	@BeforeAll
	static void results() throws Exception {
		sql("create table if not exists test_calc_result(object_id varchar(32), daytime date, amount number);"
				+ "delete from test_calc_result; insert into test_calc_result values ('C1', date '2024-01-01', 12.5)");
	}

	private static Document show(String className, String properties) throws Exception {
		// Each word in properties becomes a property element, so "OBJECT_ID PRICE" gives two
		// properties.
		return (Document) run("<event class='com.ec.sale.sa.screens.model.web.CalcResultModel'><data><class name='" + className + "'>"
				+ properties.replaceAll("(\\w+)", "<property name='$1'/>") + "</class></data></event>");
	}

	@Test
	void showsTheResults() throws Exception {
		Document doc = show("TEST_CALC_RESULT", "OBJECT_ID DAYTIME AMOUNT");

		assertEquals(1, doc.selectNodes("/data/object[@name='TEST_CALC_RESULT']").size());
		assertEquals("C1", doc.valueOf("/data/object/property[@name='OBJECT_ID']/@datavalue"));
		// The date column comes back in ISO form, with a T and the time.
		assertEquals("2024-01-01T00:00:00", doc.valueOf("/data/object/property[@name='DAYTIME']/@datavalue"));
		// Compares the amount as a number, so the check does not depend on how its text is
		// formatted.
		assertEquals(12.5, Double.parseDouble(doc.valueOf("/data/object/property[@name='AMOUNT']/@datavalue")));
	}

	@Test
	void leavesTheResultEmptyWhereAPropertyIsNotInTheClass() throws Exception {
		// PRICE is not a column of the table, so the whole result is null rather than an error.
		assertNull(show("TEST_CALC_RESULT", "OBJECT_ID PRICE"));
	}

	@Test
	void passesOnOtherDaoErrors() {
		// A class with no table is not treated like a missing property: the DAOException, whose
		// message names the class, is wrapped and thrown.
		ViewEventException e = assertThrows(ViewEventException.class, () -> show("NO_SUCH_CLASS", "OBJECT_ID"));
		assertTrue(e.getCause() instanceof DAOException);
		assertTrue(e.getCause().getMessage().contains("NO_SUCH_CLASS"));
	}
}
