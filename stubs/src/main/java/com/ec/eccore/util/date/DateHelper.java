// Stand-in for EC's framework (eccore): date helpers on EC's date strings, yyyy-MM-dd'T'HH:mm:ss.
package com.ec.eccore.util.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat(PATTERN);
		format.setLenient(false);
		return format;
	}

	private static Calendar parse(String date) throws ParseException {
		ParsePosition position = new ParsePosition(0);
		Date parsed = date == null ? null : format().parse(date, position);
		if (parsed == null || position.getIndex() != date.length()) {
			throw new ParseException("Not a date of the form " + PATTERN + ": " + date, position.getErrorIndex());
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parsed);
		return calendar;
	}

	private static Calendar firstOfMonth(String date) throws ParseException {
		Calendar calendar = parse(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	public static String toIsoDate(Date date) {
		return format().format(date);
	}

	public static java.sql.Date toDate(String date) throws ParseException {
		return new java.sql.Date(parse(date).getTimeInMillis());
	}

	public static String getRelativeDate(String date, int days) throws ParseException {
		Calendar calendar = parse(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return toIsoDate(calendar.getTime());
	}

	public static String getFirstOfMonth(String date) throws ParseException {
		return toIsoDate(firstOfMonth(date).getTime());
	}

	public static String getFirstOfNextMonth(String date) throws ParseException {
		Calendar calendar = firstOfMonth(date);
		calendar.add(Calendar.MONTH, 1);
		return toIsoDate(calendar.getTime());
	}

	public static String getFirstOfYear(String date) throws ParseException {
		Calendar calendar = firstOfMonth(date);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		return toIsoDate(calendar.getTime());
	}

	public static String getFirstOfNextYear(String date) throws ParseException {
		Calendar calendar = firstOfMonth(date);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.add(Calendar.YEAR, 1);
		return toIsoDate(calendar.getTime());
	}
}
