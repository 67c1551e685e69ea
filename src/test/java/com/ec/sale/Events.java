package com.ec.sale;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.host.Host;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;

/** Runs event files' text through the host, and SQL on the stand-in database. */
public class Events {

	/**
	 * Parses the event text and hands its root element to the host. What comes back depends on the
	 * event class, so each caller casts it.
	 */
	public static Object run(String event) throws Exception {
		return Host.run(DocumentHelper.parseText(event).getRootElement());
	}

	public static void sql(String sql) throws Exception {
		try (Connection conn = ConnectionFactory.getConnection(); Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		}
	}

	/** The rows of a query, each as its values joined by '|'. */
	public static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = ConnectionFactory.getConnection(); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				List<String> values = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A SQL null is read as null, and String.join writes it as "null", so the
					// expected rows spell out "null" for empty columns.
					values.add(rs.getString(i));
				}
				rows.add(String.join("|", values));
			}
		}
		return rows;
	}
}
