/*
 * Checks that the transformer moves only the property named by DATEATTRIBUTE by OFFSET days, and
 * leaves a value that is no real date as it is.
 */
package com.ec.sale.co.screens.model.web;

import static com.ec.sale.Events.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

class DateOffsetTransformerTest {

	private static Document transform(String offset, String daytime) throws Exception {
		return (Document) run("<event class='com.ec.sale.co.screens.model.web.DateOffsetTransformer'><args><arg name='DATEATTRIBUTE' value='DAYTIME'/>"
				+ "<arg name='OFFSET' value='" + offset + "'/></args><data><object name='NOM'><property name='DAYTIME' datavalue='" + daytime + "'/>"
				+ "<property name='END_DATE' datavalue='2024-02-28T06:00:00'/></object></data></event>");
	}

	@Test
	void movesTheNamedDatePropertyByTheOffset() throws Exception {
		Document data = transform("2", "2024-02-28T06:00:00");

		// 2024 is a leap year, so 2024-02-28 plus 2 passes 02-29 and lands on 03-01, and the time
		// of day is kept.
		assertEquals("2024-03-01T06:00:00", data.valueOf("/data/object/property[@name='DAYTIME']/@datavalue"));
		// END_DATE is not the named attribute, so it keeps its value.
		assertEquals("2024-02-28T06:00:00", data.valueOf("/data/object/property[@name='END_DATE']/@datavalue"));
	}

	@Test
	void leavesAValueThatIsNoDate() throws Exception {
		// February 30 does not exist, so even an offset of -1 leaves the text as it was.
		assertEquals("2024-02-30T00:00:00", transform("-1", "2024-02-30T00:00:00").valueOf("/data/object/property[@name='DAYTIME']/@datavalue"));
	}
}
