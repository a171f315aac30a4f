/*
 * Serves the friend list, friend suggestions, search, adding and deleting friends, and in-game
 * mail for the logged-in user. Lists of users go through getStatus, which marks each row by
 * whether that user id currently has a session in idHRequestMapping. Free text from the client,
 * the search name and the mail content, passes through escapeSql before it is joined into SQL.
 * Numeric ids are either joined in directly or bound as parameters.
 */
package com.evdevel.server.services;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import com.evdevel.anotation.HReq;
import com.evdevel.anotation.Request;
import com.evdevel.anotation.Service;
import com.evdevel.anotation.SrcParam;
import com.evdevel.mina.handler.HRequset;

@Service
public class FriendMailService extends BaseService {
	@Request("GetMyFriends")
	public void myfriend(@HReq HRequset requset) throws Exception {
		int user_id = getUser_id(requset);
		// realId is the friend row's own id, which delfriend1 expects back; id is the friend's
		// user id, which getStatus reads. The LEFT JOIN keeps friend rows whose user is missing,
		// with null user columns.
		String sql = "SELECT f.id as realId,u.id as id,u.nickname,u.profession,u.lev,u.chuyi from friend f LEFT JOIN user u on f.your_id=u.id WHERE f.my_id=" + user_id;
		JSONArray array = get(sql);
		JSONArray statusArray = getStatus(array);
		requset.response("GetMyFriends", statusArray);
	}

	@Request("RecFriend")
	public void recfriend(@HReq HRequset requset) {
		int user_id = getUser_id(requset);
		JSONObject uniqueResult = getUniqueResult("select * from user where id=" + user_id);
		try {
			int lev = uniqueResult.getInt("lev");
			// Both bounds are strict, so a caller at lev 20 is offered users from lev 16 to 24.
			// The query leaves out the caller and users the caller has already listed as my_id,
			// and returns at most 10 rows in no set order.
			String sql = "select * from user where id not in (SELECT your_id from friend where my_id=" + user_id + ") and lev<" + (lev + 5) + " and lev>" + (lev - 5) + " and id<>" + user_id + " limit 10";
			JSONArray array = get(sql);
			JSONArray statusArray = getStatus(array);
			requset.response("RecFriend", statusArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param user_uuid_me
	 * @param user_uuid_you
	 * @return 双方是否为好友
	 * @throws Exception 
	 */
	public boolean isFriend(int user_uuid_me,int user_uuid_you) throws Exception {
		// Counts friend rows in either direction, so a row made by either side is enough to return
		// true.
		String sql = "select count(*) rowCount from friend where (my_id='" + user_uuid_me + "' and your_id='" + user_uuid_you + "') or (my_id='" + user_uuid_you + "' and your_id='" + user_uuid_me + "')";
		return getCount(sql) > 0;
	}

	/**
	 * Returns a new array of the same rows, each with a boolean status added; a row whose id
	 * cannot be read is printed and left out.
	 */
	private JSONArray getStatus(JSONArray array) {
		JSONArray ja = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				int user_id = obj.getInt("id");
				if(idHRequestMapping.containsKey(user_id)){
					obj.put("status", true);
				}else{
					obj.put("status", false);
				}
				ja.add(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return ja;
	}

	// 转义反斜杠和单引号，防止SQL注入
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled first. Doing it the other way round would double the
		// backslash just placed before each quote, so O'Neil would not come out as O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Request("delfriend1")
	public void delfriend(@HReq HRequset requset, @SrcParam JSONObject object) {
		JSONObject obj = new JSONObject();
		try {
			int realId = object.getInt("realId");
			// The my_id condition limits deletion to the caller's own rows, and exactly one
			// deleted row counts as success.
			if (Integer.valueOf(1).equals(call("delete from friend where id=? and my_id=?", realId, getUser_id(requset)))) {
				obj.put("success", true);
			} else {
				obj.put("success", false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requset.response("delfriend1", obj);
	}

	@Request("addfriend1")
	public void addfriend(@HReq HRequset requset, @SrcParam JSONObject object) {
		JSONObject obj = new JSONObject();
		try {
			int user_id = getUser_id(requset);
			int you_id = object.getInt("your_id");
			// Inserts only the caller-to-target direction, so the target's own friend list does
			// not change.
			if (set("insert into friend(my_id,your_id) values('" + user_id + "','" + you_id + "')")) {
				obj.put("code", 0);

			} else {
				obj.put("code", 1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		requset.response("addfriend1", obj);
	}

	@Request("SearchFriend")
	public void search(@HReq HRequset requset, @SrcParam JSONObject object) throws JSONException {
		String name = escapeSql(object.getString("nickName"));
		int user_id = getUser_id(requset);
		// Matches any nickname that contains the text. Empty text matches every user except the
		// caller and users the caller has listed.
		String sql = "select * from user where nickname LIKE '%" + name + "%' " + " and id<>" + user_id + " and id not IN (SELECT your_id from friend where my_id=" + user_id + ")";
		JSONArray array = get(sql);
		requset.response("SearchFriend", getStatus(array));

	}

	@Request("GetMyEmail")
	public void getemail(@HReq HRequset requset) {
		int user_id = getUser_id(requset);
		try {			
			// Returns every message sent to the caller, with the sender's nickname and profession,
			// in no set order and with no limit.
			String sql = "SELECT m.id as id,m.send_from_id,m.content,u.profession,m.date,u.nickname from message m LEFT JOIN user u on m.send_from_id=u.id where m.send_to_id = " + user_id;
			JSONArray array = get(sql);
			requset.response("GetMyEmail", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Request("sendEmail1")
	public void sendEmail(@HReq HRequset requset, @SrcParam JSONObject object) {
		int user_id = getUser_id(requset);
		JSONObject obj = new JSONObject();
		try {
			int to_id = object.getInt("to_id");
			String stuff = escapeSql(object.getString("stuff"));
			// Stored in the date column as epoch milliseconds.
			long dateString = System.currentTimeMillis();
			if (set("insert into message (send_to_id,send_from_id,content,date) values(" + to_id + "," + user_id + ",'" + stuff + "'," + dateString + ")")) {
				obj.put("code", 0);
			} else {
				obj.put("code", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		requset.response("sendEmail1", obj);
	}

}
