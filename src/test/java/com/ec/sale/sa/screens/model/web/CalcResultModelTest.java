package com.ec.sale.sa.screens.model.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.view.web.ViewEventException;

import java.sql.Connection;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalcResultModelTest {

	@BeforeAll
	static void results() throws Exception {
		try (Connection conn = ConnectionFactory.getConnection()) {
			conn.createStatement().execute("create table if not exists test_calc_result(object_id varchar(32), daytime date, amount number);"
					+ "delete from test_calc_result; insert into test_calc_result values ('C1', date '2024-01-01', 12.5)");
		}
	}

	private static Document toDocument(String classDefinition) throws Exception {
		CalcResultModel model = new CalcResultModel();
		model.init(new ViewEvent(DocumentHelper.parseText(classDefinition)));
		return model.toDocument();
	}

	@Test
	void showsTheResults() throws Exception {
		Document doc = toDocument("<data><class name='TEST_CALC_RESULT'><property name='OBJECT_ID'/><property name='DAYTIME'/><property name='AMOUNT'/></class></data>");

		assertEquals(1, doc.selectNodes("/data/object[@name='TEST_CALC_RESULT']").size());
		assertEquals("C1", doc.valueOf("/data/object/property[@name='OBJECT_ID']/@datavalue"));
		assertEquals("2024-01-01T00:00:00", doc.valueOf("/data/object/property[@name='DAYTIME']/@datavalue"));
		assertEquals(12.5, Double.parseDouble(doc.valueOf("/data/object/property[@name='AMOUNT']/@datavalue")));
	}

	@Test
	void leavesTheResultEmptyWhereAPropertyIsNotInTheClass() throws Exception {
		assertNull(toDocument("<data><class name='TEST_CALC_RESULT'><property name='OBJECT_ID'/><property name='PRICE'/></class></data>"));
	}

	@Test
	void passesOnOtherDaoErrors() {
		ViewEventException e = assertThrows(ViewEventException.class,
				() -> toDocument("<data><class name='NO_SUCH_CLASS'><property name='OBJECT_ID'/></class></data>"));
		assertTrue(e.getCause() instanceof DAOException);
		assertTrue(e.getCause().getMessage().contains("NO_SUCH_CLASS"));
	}
}
