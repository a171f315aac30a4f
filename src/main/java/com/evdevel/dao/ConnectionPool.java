/*
 * getConnection hands out a pooled connection that passes a validity check, or else opens a new
 * one, and returnConnection pools it again for the next caller; both methods hold the same lock.
 */
package com.evdevel.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库连接池：用完的连接放回，下次再用
 */
public class ConnectionPool {
	private final String driver;
	private final String url;
	private final String user;
	private final String password;
	private final List<Connection> free = new ArrayList<Connection>();

	public ConnectionPool(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * Opening one connection and returning it makes a bad driver or URL fail here, and it leaves
	 * one connection in the pool.
	 */
	public void createPool() throws Exception {
		Class.forName(driver);
		returnConnection(getConnection());
	}

	public synchronized Connection getConnection() throws SQLException {
		while (!free.isEmpty()) {
			// The most recently returned connection comes out first; one that fails a one-second
			// isValid check is dropped from the pool.
			Connection conn = free.remove(free.size() - 1);
			if (conn.isValid(1)) {
				return conn;
			}
		}
		// 用户名为空时，用户写在数据库地址里
		return user.isEmpty() ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
	}

	public synchronized void returnConnection(Connection conn) {
		if (conn != null) {
			free.add(conn);
		}
	}
}
