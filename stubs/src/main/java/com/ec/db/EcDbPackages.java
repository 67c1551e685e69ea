// Stand-in for EC's PL/SQL packages in its Oracle database: static methods that ec-schema.sql makes Java aliases of,
// in H2 schemas of the packages' names, each doing its work on the stand-in tables.
package com.ec.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDbPackages {

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			pstmt.setObject(i + 1, params[i]);
		}
		return pstmt;
	}

	private static int update(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstmt = prepare(conn, sql, params)) {
			return pstmt.executeUpdate();
		}
	}

	private static Object query(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstmt = prepare(conn, sql, params); ResultSet rs = pstmt.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** ue_Nompnt_Pc_Conn.connectProfitCentre: connects the profit centre to the nomination point from daytime. */
	public static void connectProfitCentre(Connection conn, Timestamp daytime, String profitCentreId, String nompntId,
			String companyId) throws SQLException {
		update(conn, "insert into nompnt_pc_conn (profit_centre_id, nompnt_id, company_id, daytime) values (?, ?, ?, ?)",
				profitCentreId, nompntId, companyId, daytime);
	}

	/** ue_Nompnt_Pc_Conn.moveProfitCentre: ends the connection to nompntId at daytime, connects to toNompntId from then. */
	public static void moveProfitCentre(Connection conn, Timestamp daytime, String profitCentreId, String nompntId,
			String companyId, String toNompntId) throws SQLException {
		if (update(conn, "update nompnt_pc_conn set end_date = ? where profit_centre_id = ? and nompnt_id = ?"
				+ " and daytime <= ? and (end_date is null or end_date > ?)",
				daytime, profitCentreId, nompntId, daytime, daytime) == 0) {
			throw new SQLException("Profit centre " + profitCentreId + " has no open connection to nomination point "
					+ nompntId + " at " + daytime);
		}
		connectProfitCentre(conn, daytime, profitCentreId, toNompntId, companyId);
	}

	/** ecdp_contract_attribute.getAttributeString and getAttributeValueAsString: the value valid at daytime. */
	public static String getAttributeString(Connection conn, String objectId, String attributeName, Timestamp daytime)
			throws SQLException {
		return (String) query(conn, "select attribute_string from contract_attribute where object_id = ?"
				+ " and attribute_name = ? and daytime <= ? and (end_date is null or end_date > ?)",
				objectId, attributeName, daytime, daytime);
	}

	/** EcBp_Contract_Dispatching.aggregateSubDaily: the day's sub-daily values of the attribute into the daily value. */
	public static void aggregateSubDaily(Connection conn, String className, String attributeName, String profitCentreId,
			String streamId, Timestamp daytime, String user) throws SQLException {
		update(conn, "merge into daily_dispatching (class_name, profit_centre_id, stream_id, attribute_name, daytime,"
				+ " value, last_updated_by) key (class_name, profit_centre_id, stream_id, attribute_name, daytime)"
				+ " select ?, ?, ?, ?, cast(? as date), sum(value), ? from sub_daily_dispatching where profit_centre_id = ?"
				+ " and stream_id = ? and attribute_name = ? and daytime >= cast(? as date) and daytime < cast(? as date) + 1",
				className, profitCentreId, streamId, attributeName, daytime, user, profitCentreId, streamId,
				attributeName, daytime, daytime);
	}

	/** EcDp_Contract_Nomination.aggregateSubDailyToDaily: the day's sub-daily nominations into the daily nomination. */
	public static void aggregateSubDailyToDaily(Connection conn, String contractId, String deliveryPointId,
			Timestamp daytime, String user) throws SQLException {
		update(conn, "merge into daily_nomination (contract_id, delivery_point_id, daytime, nom_qty, last_updated_by)"
				+ " key (contract_id, delivery_point_id, daytime) select ?, ?, cast(? as date), sum(nom_qty), ?"
				+ " from sub_daily_nomination where contract_id = ? and delivery_point_id = ?"
				+ " and daytime >= cast(? as date) and daytime < cast(? as date) + 1",
				contractId, deliveryPointId, daytime, user, contractId, deliveryPointId, daytime, daytime);
	}

	/** ecdp_month_lock.lockedMonthAffected: the first locked month that the period from fromDate up to toDate touches. */
	public static Timestamp lockedMonthAffected(Connection conn, Timestamp fromDate, Timestamp toDate)
			throws SQLException {
		return (Timestamp) query(conn,
				"select min(daytime) from locked_month where daytime < ? and add_months(daytime, 1) > ?", toDate, fromDate);
	}
}
