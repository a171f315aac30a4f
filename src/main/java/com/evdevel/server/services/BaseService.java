/*
 * Base class shared by the request services. It holds a static connection pool and static JDBC
 * helpers that turn rows into JSON objects whose values are all strings. The connect request binds
 * a session to a user: it stores "id" and "curuser" attributes, starts the online timer and
 * records an HRequset in idHRequestMapping so the server can push to that user. On session close,
 * the elapsed time since connect is added to the user's online duration and the mapping is
 * dropped. Every helper takes a pooled connection and returns it in finally.
 */
package com.evdevel.server.services;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import com.evdevel.anotation.HReq;
import com.evdevel.anotation.Init;
import com.evdevel.anotation.Request;
import com.evdevel.anotation.Service;
import com.evdevel.anotation.SessionClose;
import com.evdevel.anotation.SrcParam;
import com.evdevel.dao.ConnectionPool;
import com.evdevel.mina.handler.HRequset;
import com.evdevel.server.entitys.ChatContainer;
import com.evdevel.server.entitys.ChatRoom;
import com.evdevel.server.utils.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务基类，供其他服务继承，包含了常用的服务方法。
 */
@Service
public class BaseService {
	/** 数据库连接池 */
	@Init
	static ConnectionPool pool;
	/** 用户和HRequest的映射，用来主动向客户端发送消息 */
	static Map<Integer, HRequset> idHRequestMapping = new HashMap<Integer, HRequset>();

	static ChatContainer<ChatRoom> chatinfos = new ChatContainer<ChatRoom>(); // 聊天室


	

	/**
	 * Runs when a session closes. Only a session whose curuser has a non-zero id updates the
	 * online time.
	 */
	@SessionClose
	public void sessionClose(HRequset requset) {

		JSONObject curJsonObject = getCurrentJsonObject(requset);
		if (curJsonObject != null) {
			try {
				if (curJsonObject.getInt("id")!=0) { // 登陆成功后 关闭socket
														// 修改用户在线时长

						JSONObject onlineTime = getUniqueResult("select * from online where user_id="
								+ curJsonObject.getInt("id"));

						// For example, starttime 1000, now 61000 and duration 5000 store 65000
						// milliseconds.
						long logintime = onlineTime.getLong("starttime");
						long now = System.currentTimeMillis();

						long totaltime = onlineTime.getLong("duration")
								+ (now - logintime);

						set("update online set duration=" + totaltime
								+ " where user_id=" + curJsonObject.getInt("id"));
				

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// 清除用户历史记录
		if (idHRequestMapping.containsKey(getUser_id(requset))) {
			// Clears curuser on the HRequset stored by connect, which wraps the same session.
			idHRequestMapping.remove(getUser_id(requset)).removeAttribute(
					"curuser");
		}

	}

	/**
	 * 客户端连接时获取到session，同时记录用户和客户端的映射关系，用来向特定用户主动发送消息
	 */
	@Request("connect")
	public void connect(@HReq HRequset requset, @SrcParam Object data) {
		// An empty or blank payload leaves the session anonymous, and the request still gets an
		// empty "connect" reply.
		String s = data.toString();

		if (!s.trim().isEmpty()) {
			try {
				JSONObject obj = new JSONObject(s);

				if (obj.has("id")) {
					requset.setAttribute("id", obj.getInt("id"));
					requset.setAttribute("curuser", getUniqueResult("select * from user where id=?", obj.getInt("id")));
					// starttime is what sessionClose later subtracts from the current time.
					call("update online set starttime=? where user_id=?", System.currentTimeMillis(), obj.getInt("id"));
					idHRequestMapping.put(obj.getInt("id"), new HRequset(
							requset.getSession()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		requset.response("connect", "");

	}

	/**
	 * Runs raw SQL with no parameters. Returns false only on SQLException; otherwise returns true,
	 * even if no row was affected.
	 */
	public static boolean set(String sql) {
		Connection conn = null;
		Statement stat = null;
		try {
			 conn = pool.getConnection();
			stat = JDBCUtil.getStatement(conn);
			stat.execute(sql);
			System.err.println(sql);
		} catch (SQLException e) {

			e.printStackTrace();
			return false;
		}finally {
			JDBCUtil.close(stat);
			 pool.returnConnection(conn);
		}
		return true;
	}

	/**
	 * Returns the ResultSet when the statement produced one, otherwise the update count as an
	 * Integer, and Boolean false on SQLException. Callers compare the result with Integer 1 to
	 * check that exactly one row changed.
	 */
	public static Object call(String sql, Object... params) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			 conn = pool.getConnection();
			ps = JDBCUtil.getPreparedStatement(conn, sql, params);
			return ps.execute() ? ps.getResultSet() : ps.getUpdateCount();
		} catch (SQLException e) {

			e.printStackTrace();
		}finally {
			JDBCUtil.close(ps);
			 pool.returnConnection(conn);
		}
		return false;
	}

	/**
	 * 批量sql
	 * 
	 * @param sqls
	 * @return
	 */
	public static boolean batch(String[] sqls) {
		Connection conn = null;
		Statement stat = null;
		try {
			 conn = pool.getConnection();
			stat = JDBCUtil.getStatement(conn);
			for (int i = 0; i < sqls.length; i++) {
				String sql = sqls[i];
				stat.addBatch(sql);
				System.err.println(sql);
			}
			stat.executeBatch();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();

		}finally {
			JDBCUtil.close(stat);
			 pool.returnConnection(conn);
		}
		return false;
	}

	/**
	 * 获取一个JSONArray集合数据
	 * 
	 * @param sql
	 * @return
	 */
	public JSONArray get(String sql, Object... params) {
		JSONArray arrays = new JSONArray();
		Connection conn = null;
		PreparedStatement stat =null;
		ResultSet rs = null;
		try {
			 conn = pool.getConnection();
			stat = JDBCUtil.getPreparedStatement(conn, sql, params);
			System.err.println(sql);
			rs = stat.executeQuery();
			ResultSetMetaData data = rs.getMetaData();
			
			while (rs.next()) {
				JSONObject obj = new JSONObject();
				String name;
				String object;
				int count = data.getColumnCount();
				for (int i = 0; i < count; i++) {
					name = data.getColumnLabel(i + 1);
					object = rs.getString(i + 1);
					if (object == null) {
						object = "";
					}
					obj.put(name, object);
				}
				arrays.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			JDBCUtil.close(rs);			
			JDBCUtil.close(stat);
		 pool.returnConnection(conn);
		}

		return arrays;
	}

	public int insert(String sql) {
		System.err.println(sql);
		Connection conn = null;
		Statement stat =null;
		try {
			 conn = pool.getConnection();
			stat = JDBCUtil.getStatement(conn);
			stat.execute(sql);

			// Runs on the same connection as the insert, since MySQL's last_insert_id() is kept
			// per connection. Returns -1 when nothing is read or on error.
			ResultSet rs = JDBCUtil.getResultSet(stat,
					"select last_insert_id()");

			if (rs.next())
				return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			JDBCUtil.close(stat);
			 pool.returnConnection(conn);
		}

		return -1;
	}

	/**
	 * 获取分类列表，每种分类使用JSONArray来存储
	 * 
	 * @param sql
	 * @param keyname
	 * @param keepkeyname
	 * @return
	 */
	public JSONObject getWithKeyValue(String sql, String keyname,
			boolean keepkeyname) {
		JSONObject arrays = new JSONObject();
		JSONArray array;
		Connection conn = null;
		Statement stat =null;
		ResultSet rs = null;
		try {
			 conn = pool.getConnection();
			stat = JDBCUtil.getStatement(conn);
			rs = JDBCUtil.getResultSet(stat, sql);
			ResultSetMetaData data = rs.getMetaData();
			
			while (rs.next()) {
				JSONObject obj = new JSONObject();
				String name;
				String object;
				int count = data.getColumnCount();
				for (int i = 0; i < count; i++) {
					name = data.getColumnLabel(i + 1);
					object = rs.getString(i + 1);
					if (object == null) {
						object = "";
					}
					obj.put(name, object);
				}

				if (arrays.has(obj.getString(keyname))) {
					array = arrays.getJSONArray(obj.getString(keyname));
				} else {
					array = new JSONArray();
					arrays.put(obj.getString(keyname), array);
				}
				if (!keepkeyname)
					obj.remove(keyname);
				array.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			JDBCUtil.close(rs);			
			JDBCUtil.close(stat);
		 pool.returnConnection(conn);
		}
		return arrays;
	}

	/**
	 * 获取JSON对象数据
	 * 
	 * @param sql
	 * @return
	 */
	public static JSONObject getUniqueResult(String sql, Object... params) {
		Connection conn = null;
		PreparedStatement stat =null;
		ResultSet rs = null;
		JSONObject obj = new JSONObject();
		try {
			 conn = pool.getConnection();
			stat = JDBCUtil.getPreparedStatement(conn, sql, params);
			System.err.println(sql);
			rs = stat.executeQuery();
			ResultSetMetaData data = rs.getMetaData();
			
			String name;
			String object;
			if (rs.next()) {
				int count = data.getColumnCount();
				for (int i = 0; i < count; i++) {
					name = data.getColumnName(i + 1);
					object = rs.getString(i + 1);
					if (object == null) {
						object = "";
					}
					obj.put(name, object);
				}
				return obj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			JDBCUtil.close(rs);			
			JDBCUtil.close(stat);
		 pool.returnConnection(conn);
		}
		return obj;
	}

	/**
	 * 获取计数
	 * 
	 * @param sql
	 * @return
	 */
	public static Integer getCount(String sql) {
		Connection conn = null;
		Statement stat =null;
		ResultSet rs = null;
		Integer count = 0;
		try {
			System.err.println(sql);
			 conn = pool.getConnection();
			stat = JDBCUtil.getStatement(conn);
			rs = JDBCUtil.getResultSet(stat, sql);
			if (rs.next()) {
				count = rs.getInt("rowCount");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			JDBCUtil.close(rs);			
			JDBCUtil.close(stat);
		 pool.returnConnection(conn);
		}
		return count;
	}

	/**
	 * 获取当前session所绑定的user对应的json串
	 * 
	 * @param request
	 * @return
	 */
	public JSONObject getCurrentJsonObject(HRequset request) {
		// Null until connect has bound a user to this session.
		return (JSONObject) request.getAttribute("curuser");
	}

	/**
	 * Returns 0 for a session with no current user, and also when the id cannot be read.
	 */
	public int getUser_id(HRequset requset) {
		int user_id=0;
		try {
			JSONObject curuser = getCurrentJsonObject(requset);
			if (curuser != null) {// 未登录时没有当前用户
				user_id = curuser.getInt("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user_id;
	}
}
