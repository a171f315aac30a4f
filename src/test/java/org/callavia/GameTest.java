/*
 * Base class for tests that drive the game through a real GameClient and check results with plain
 * SQL. Once per JVM, start creates the database, points Tools.properties' db.url at it, connects
 * the shared client and opens a JDBC connection. Before every test, reset reloads schema.sql,
 * binds the client to player 1 and installs a fresh Pushes scene that records pushes. The db.url
 * property must be set before the client and the connection are made, and a test's posts only mean
 * player 1 after reset.
 */
package org.callavia;

import atg.taglib.json.util.JSONObject;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.evdevel.anotation.Request;
import com.evdevel.anotation.SrcParam;
import com.evdevel.gdx.core.Director;
import com.evdevel.server.utils.Tools;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/** The game's client on the database game_test (or -Ddb=NAME), reloaded from schema.sql before each test and bound to player 1. */
@Timeout(value = 30, threadMode = ThreadMode.SEPARATE_THREAD)
public abstract class GameTest {
	static final String DB = System.getProperty("db", "game_test");
	/**
	 * Static, so every test class in the JVM shares one client and one connection.
	 */
	protected static GameClient client;
	/** The scene on screen: it keeps the pushes it takes. */
	protected static Pushes pushes;
	/**
	 * A separate JDBC connection, used by q and x to read and write the same database the client's
	 * calls change.
	 */
	static Connection db;

	@BeforeAll
	static void start() throws Exception {
		// @BeforeAll runs once per test class; this null check keeps the setup to the first class
		// only.
		if (client == null) {
			// waitFor blocks until the database exists before anything connects; the exit code is
			// not checked.
			new ProcessBuilder("mariadb", "-uroot", "-e", "create database if not exists " + DB).start().waitFor();
			Tools.properties.setProperty("db.url", "jdbc:mariadb://localhost:3306/" + DB + "?user=root");
			client = new GameClient();
			client.connect(null);
			db = DriverManager.getConnection(Tools.properties.getProperty("db.url"));
		}
	}

	@BeforeEach
	void reset() throws Exception {
		// Reloading the schema gives every test the same starting rows, such as 1000 hcoin for
		// player 1.
		new ProcessBuilder("mariadb", "-uroot", DB).inheritIO().redirectInput(new File("src/main/resources/schema.sql")).start().waitFor();
		// Binding comes after the reload so that it works on the fresh rows.
		post("connect", json("id", 1));
		// A new Pushes each test, so got never holds pushes left over from the previous test.
		Director.getIntance().scene = pushes = new Pushes();
	}

	public static class Pushes extends Group {
		public final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());// pushes come on each client's thread

		/**
		 * Each handler only records its argument, so tests see what arrived in arrival order.
		 */
		@Request("chat")
		public void chat(@SrcParam Object o) {
			got.add(o);
		}

		@Request("sendmsg")
		public void sendmsg(@SrcParam Object o) {
			got.add(o);
		}

		@Request("reflashmaterial")
		public void reflashmaterial(@SrcParam Object o) {
			got.add(o);
		}
	}

	/** A second client, bound to player id. */
	protected static GameClient other(int id) throws Exception {
		GameClient other = new GameClient();
		other.connect(null);
		// Binds only this new client; the shared client stays on player 1.
		other.post("connect", json("id", id));
		return other;
	}

	protected static Object post(String name, Object param) throws Exception {
		return client.post(name, param);
	}

	/** A JSON object of key, value, key, value ... */
	protected static JSONObject json(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		// Keys must be Strings and values paired: an odd count ends in
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/** The first column of the first row, null without a row. */
	protected static String q(String sql) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(sql);
		// A SQL NULL in that column also comes back as null.
		return rs.next() ? rs.getString(1) : null;
	}

	protected static void x(String sql) throws Exception {
		db.createStatement().execute(sql);
	}
}
