// Stand-in for EC's framework (eccore): hands out connections to the stand-in EC database, H2 1.4.197 in Oracle mode,
// whose tables and PL/SQL packages ec-schema.sql makes.
package com.ec.eccore.util.sql;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.h2.tools.RunScript;

public class ConnectionFactory {

	private static final Logger log = Logger.getLogger(ConnectionFactory.class);

	/** System property that points the stand-in at another database. */
	public static final String URL_PROPERTY = "ec.db.url";

	private static final String DEFAULT_URL = "jdbc:h2:mem:ec;MODE=Oracle;DB_CLOSE_DELAY=-1";

	/** The stand-in database's tables and EC's PL/SQL packages, made on a new database. */
	private static final String SCHEMA = "/ec-schema.sql";

	static {
		// H2 reads Oracle's a.x = b.y (+) only with this set before it starts
		System.setProperty("h2.oldStyleOuterJoin", "true");
	}

	public static Connection getConnection() throws SQLException, NamingException {
		Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
		try (Statement stmt = conn.createStatement()) {
			if (!conn.getMetaData().getTables(null, null, "CALC_RUN", null).next()) {
				try (Reader schema = new InputStreamReader(ConnectionFactory.class.getResourceAsStream(SCHEMA), StandardCharsets.UTF_8)) {
					RunScript.execute(conn, schema);
				}
			}
			// Oracle's ecdp_date_time.getCurrentSysdate is called without parentheses: in H2 a constant, kept current
			stmt.execute("drop constant if exists ecdp_date_time.getCurrentSysdate;"
					+ " create constant ecdp_date_time.getCurrentSysdate value current_timestamp");
		} catch (IOException e) {
			throw new SQLException("Error reading " + SCHEMA, e);
		}
		return (Connection) emptyStringAsNull(conn, Connection.class);
	}

	/** EC connects as the caller; the stand-in database has one user. */
	public static Connection getConnection(Principal principal) throws SQLException, NamingException {
		return getConnection();
	}

	/** Oracle binds an empty string as NULL: the connection and its statements do the same. */
	private static Object emptyStringAsNull(Object target, Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("setString") && "".equals(args[1])) {
				args[1] = null;
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result instanceof CallableStatement) {
				return emptyStringAsNull(result, CallableStatement.class);
			}
			return result instanceof PreparedStatement ? emptyStringAsNull(result, PreparedStatement.class) : result;
		});
	}

	public static void cleanUp(Connection conn, Statement stmt, ResultSet rs) {
		cleanUp(stmt, rs);
		cleanUp(conn);
	}

	public static void cleanUp(Statement stmt, ResultSet rs) {
		close(rs);
		close(stmt);
	}

	public static void cleanUp(Connection conn) {
		close(conn);
	}

	private static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				log.warn("Error closing " + closeable, e);
			}
		}
	}
}
