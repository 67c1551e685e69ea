package com.ec.sale.co.screens.model.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class DateOffsetTransformerTest {

	@Test
	void movesTheNamedDatePropertyByTheOffset() throws Exception {
		Document data = DocumentHelper.parseText("<data><object name='NOM'><property name='DAYTIME' datavalue='2024-02-28T06:00:00'/>"
				+ "<property name='END_DATE' datavalue='2024-02-28T06:00:00'/></object></data>");

		new DateOffsetTransformer().transform(data, Map.of("DATEATTRIBUTE", "DAYTIME", "OFFSET", "2"), null);

		assertEquals("2024-03-01T06:00:00", data.valueOf("/data/object/property[@name='DAYTIME']/@datavalue"));
		assertEquals("2024-02-28T06:00:00", data.valueOf("/data/object/property[@name='END_DATE']/@datavalue"));
	}

	@Test
	void leavesAValueThatIsNoDate() throws Exception {
		Document data = DocumentHelper.parseText("<data><object name='NOM'><property name='DAYTIME' datavalue='2024-02-30T00:00:00'/></object></data>");

		new DateOffsetTransformer().transform(data, Map.of("DATEATTRIBUTE", "DAYTIME", "OFFSET", "-1"), null);

		assertEquals("2024-02-30T00:00:00", data.valueOf("/data/object/property/@datavalue"));
	}
}
