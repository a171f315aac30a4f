/*
 * Small JDBC helpers: wrappers for statements and queries, plus null-safe close methods that print
 * a SQLException rather than throw it.
 */
package com.evdevel.server.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBCUtil {

	public static Statement getStatement(Connection conn) throws SQLException {
		return conn.createStatement();
	}

	public static PreparedStatement getPreparedStatement(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC indexes start at 1: params (5, "x") bind 5 to the first ? and "x" to the
			// second.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	public static ResultSet getResultSet(Statement stat, String sql) throws SQLException {
		return stat.executeQuery(sql);
	}

	/**
	 * Callers own the statement; under JDBC, closing it also closes its open ResultSet.
	 */
	public static void close(Statement stat) {
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
