/*
 * Handles the escort-of-materials feature: listing other players' running escorts, starting one,
 * claiming its reward once the configured time has passed, and robbing another player's escort.
 * Each handler reads the caller's id from the request and runs SQL through the BaseService helpers
 * get, getCount, insert, set and call. It then replies under the request's own name. The
 * escort_time property is read in minutes and turned into milliseconds, both to give the client
 * end times and to decide whether an escort can be claimed. Starting and claiming also push
 * notices to every other session in idHRequestMapping.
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
import com.evdevel.server.utils.Constant;
import com.evdevel.server.utils.Tools;

@Service
public class EscortService extends BaseService {

	@Request("getmaterials")
	public void getmaterials(@HReq HRequset requset, @SrcParam int x) {
		int id = getUser_id(requset);
		// Picks up to 12 random escorts owned by other users whose user_lev is within 5 of the
		// caller's. For example, a caller at level 20 sees owners from level 15 to 25, since
		// BETWEEN includes both ends. The caller's id is bound once for each of the three
		// placeholders.
		String sql = "select `user`.nickname,user.headimage,escort.id,escort.pinzhi,escort.time,escort.user_id,escort.count from escort inner join `user` on escort.user_id = `user`.id where `user`.id<>?"
				+ " and `user`.user_lev between (select user_lev from user where id=?)-5 and (select user_lev from user where id=?)+5 order by rand() limit 12";
		JSONArray array = get(sql, id, id, id);

		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);

				// Replaces each stored start time with what Tools.setTime derives from it and the
				// escort duration; with escort_time 30 the duration passed is 30*60*1000 =
				// 1,800,000 ms.
				object.put("time", Tools.setTime(object.getLong("time"), Long.parseLong(Tools.properties.getProperty("escort_time")) * 60 * 1000));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent even after a JSONException, in which case rows after the failing one still hold
		// their raw start time.
		requset.response("getmaterials", array);
	}

	@Request("addmaterials")
	public void addmaterials(@HReq HRequset requset, @SrcParam int pinzhi) {
		JSONObject info = new JSONObject();
		int id = getUser_id(requset);
		// A user may hold only one escort row at a time; any existing row sends the
		// already-escorting error instead.
		int count = getCount("select count(*) rowCount from escort where user_id='" + id + "'");
		
		if(count == 0){
			long time = System.currentTimeMillis();
			int result = insert("insert into escort (pinzhi,escort.time,user_id) VALUES (" + pinzhi + "," + time + "," + id + ")");
			// The insert and this update are separate statements, and both must succeed for code
			// 0.
			boolean result2 = set("UPDATE user set count=count-1 where id=" + getUser_id(requset));
			
			try {
				// A failed insert returns -1; on success its value is sent back as the new
				// escort's id.
				if (result != -1 && result2) {
					time = Tools.setTime(time, Long.parseLong(Tools.properties.getProperty("escort_time")) * 60 * 1000);
					JSONObject object = new JSONObject();
					info.put("code", 0);
					object.put("id", result);
					object.put("pinzhi", pinzhi);
					object.put("time", time);
					// The reply states count 2 without reading the row back.
					object.put("count", 2);
					object.put("user_id", getUser_id(requset));
					object.put("nickname", getCurrentJsonObject(requset).getString("nickname"));
					info.put("object", object);
					
					// Pushes the new escort as reflashmaterial to every connected session whose
					// user id differs from the caller's.
					for(int key:idHRequestMapping.keySet()){
						HRequset requset2 = idHRequestMapping.get(key);
						if(getUser_id(requset2)!=getUser_id(requset))//排除自己
						requset2.response("reflashmaterial", object);
					}
				} else {
					info.put("code", 1);
					info.put("error", "押运失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				info.put("code", 1);
				info.put("error", "您的物资已经在押运中");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		requset.response("addmaterials", info);
	}

	@Request("escortRaword")
	public void escortRaword(@HReq HRequset requset, @SrcParam JSONObject object) {
		try {
			JSONObject obj = new JSONObject();
			boolean result = true;
		
			// The delete matches only the caller's own escort whose start time is at least
			// escort_time minutes old, and exactly one row must go. Because && short-circuits,
			// mcoin and then reputation are credited with the client-sent amounts only after that
			// delete succeeds.
			if (!(Integer.valueOf(1).equals(call("delete from escort where id=? and user_id=? and time<=?", object.getInt("id"), getUser_id(requset), System.currentTimeMillis() - Long.parseLong(Tools.properties.getProperty("escort_time")) * 60 * 1000)) && 
					Tools.modifyMoney(Constant.MCOIN, object.getInt("money"), getUser_id(requset)) && 
					Tools.modifyMoney(Constant.REPUTATION, object.getInt("reputation"), getUser_id(requset)))) {
				result = false;
			}

			if (result) {
				obj.put("code", 0);

				// 领取成功，通知其他登录用户
				JSONObject empty = new JSONObject();
				// The reply carries a placeholder object whose id is 0.
				empty.put("id", 0);
				obj.put("empty", empty);
				
				for(int key:idHRequestMapping.keySet()){
					HRequset requset2 = idHRequestMapping.get(key);
					if(getUser_id(requset2)!=getUser_id(requset))//排除自己
					requset2.response("reflashRaword", getUser_id(requset));
				}
			} else {
				obj.put("code", 1);
				obj.put("info", "领取失败");
			}
			requset.response("escortRaword", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	@Request("robEscort")
	public void robEscort(@HReq HRequset requset, @SrcParam JSONObject object) {
		boolean result = true;
		try {
			int id = object.getInt("id");
			if (!(Integer.valueOf(1).equals(call("update user set robcount=robcount-1 where id=? and robcount>0", getUser_id(requset)))&&
					Integer.valueOf(1).equals(call("update escort set count=count-1 where id=? and count>0", id))&& 
					Tools.modifyMoney(Constant.MCOIN, object.getInt("money"), getUser_id(requset))&&
					Tools.modifyMoney(Constant.REPUTATION, object.getInt("reputation"), getUser_id(requset)))) {
				result = false;
			}
			// This is inside the try, so a missing id, money or reputation field means no reply is
			// sent. Otherwise the caller gets a bare boolean: true only if the robcount decrement,
			// the escort count decrement and both credits all succeeded, in that order.
			requset.response("robEscort", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
