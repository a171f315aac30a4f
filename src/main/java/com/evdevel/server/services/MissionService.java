/*
 * Handles the caller's missions, daily tasks, online tasks, cooking tasks and arena reward. Read
 * handlers fetch the caller's row from a table keyed by user_id and send it back unchanged. Reward
 * handlers follow one pattern: a conditional update moves a progress column forward so that it can
 * match only once, and mcoin is added only when that update changed a row. Because of this order,
 * repeating a request does not pay twice. Counters for daily tasks live in missionprogress, and
 * addDaily moves them forward.
 */
package com.evdevel.server.services;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import com.evdevel.anotation.HReq;
import com.evdevel.anotation.Request;
import com.evdevel.anotation.Service;
import com.evdevel.anotation.SrcParam;
import com.evdevel.mina.handler.HRequset;
import com.evdevel.server.utils.Tools;

@Service
public class MissionService extends BaseService{

	@Request("getMissions")
	public void mission(@HReq HRequset requset){
		try {
			int user_id = getUser_id(requset);
			// For each class, returns the smallest mission id for which the caller has no
			// mission_complete row.
			String sql1 = "SELECT MIN(`missions`.id) as id,`missions`.name,`missions`.class,`missions`.type,`missions`.mcoin FROM missions WHERE `missions`.id not in (select `mission_complete`.mission_id  from mission_complete where `mission_complete`.user_id="+user_id+") GROUP BY `missions`.class ";
			JSONArray array = get(sql1);
			requset.response("getMissions", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Request("missionReward")
	public void missionReward(@HReq HRequset requset,@SrcParam JSONObject object){
		try {
			int user_id = getUser_id(requset);
			JSONObject obj = new JSONObject();
			int order = object.getInt("order");
			// cl is the 1-based step within the mission class given by order. The payout is the
			// mcoin of the cl-th mission of that class by id, found with offset cl-1. For example,
			// order 2 with class 0 gives cl 1, offset 0, which is the first mission of class 2.
			// optInt gives 0 when the column is absent.
			int cl = object.getInt("class")+1;
			int mcoin = getUniqueResult("select mcoin from missions where class=? order by id limit ?,1", order, cl-1).optInt("mcoin");
			
			boolean b2 = false;

			switch (order) {
			case 1:
				// Orders 1 to 3 store the highest step reached and match only when the new step is
				// higher, so each step pays once. For example, with class1 already 2, a claim with
				// cl 2 changes nothing. Orders 4 to 8 are one-time flags that go from 0 to 1. Any
				// other order leaves b2 false, which gives code 1.
				b2 = call("update mission_complete set class1=? where user_id=? and class1<?", cl, user_id, cl) instanceof Integer n && n > 0;
				break;
			case 2:
				b2 = call("update mission_complete set class2=? where user_id=? and class2<?", cl, user_id, cl) instanceof Integer n && n > 0;
				break;
			case 3:
				b2 = call("update mission_complete set class3=? where user_id=? and class3<?", cl, user_id, cl) instanceof Integer n && n > 0;
				break;
			case 4:
				b2 = call("update mission_complete set class4=1 where user_id=? and class4=0", user_id) instanceof Integer n && n > 0;
				break;
			case 5:
				b2 = call("update mission_complete set class5=1 where user_id=? and class5=0", user_id) instanceof Integer n && n > 0;
				break;
			case 6:
				b2 = call("update mission_complete set class6=1 where user_id=? and class6=0", user_id) instanceof Integer n && n > 0;
				break;
			case 7:
				b2 = call("update mission_complete set class7=1 where user_id=? and class7=0", user_id) instanceof Integer n && n > 0;
				break;
			case 8:
				b2 = call("update mission_complete set class8=1 where user_id=? and class8=0", user_id) instanceof Integer n && n > 0;
				break;

			default:
				break;
			}
			// Short-circuits, so mcoin is added only after the progress column has actually
			// changed.
			boolean b1 = b2 && set("update user set mcoin=mcoin+"+mcoin+" where id="+user_id);
			if(b1&&b2){
				obj.put("code", 0);
			}else {
				obj.put("code", 1);
			}
			requset.response("missionReward", obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/*
	 * 每日任务获取
	 */
	@Request("getDaily")
	public void getDaily(@HReq HRequset requset){
		try {
			int user_id = getUser_id(requset);
			JSONObject rs = getUniqueResult("select * from daily where user_id="+user_id);
			requset.response("getDaily", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 在线任务
	 */
	@Request("getOnline")
	public void getOnline(@HReq HRequset requset){
		try {
			int user_id = getUser_id(requset);
			JSONObject rs = getUniqueResult("select * from online where user_id="+user_id);
			requset.response("getOnline", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 烹饪任务
	 */
	@Request("getCulinary")
	public void getCulinary(@HReq HRequset requset){
		try {
			int user_id = getUser_id(requset);
			JSONObject rs = getUniqueResult("select * from culinary where user_id="+user_id);
			requset.response("getCulinary", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 在线奖励
	 */
	@Request("dealOnline")
	public void dealOnline(@HReq HRequset requset,@SrcParam JSONObject object){
		try {
			JSONObject rs = new JSONObject();
			int user_id = getUser_id(requset);
			int times = object.getInt("time");
			int money = Tools.getOnlineRewards(times);
			// Pays a tier of `times` minutes once. The stored zaixian must be below times, and the
			// elapsed online time, duration plus now minus starttime in milliseconds, must be at
			// least times*60000. For example, a 30-minute tier needs 1,800,000 ms. Tiers can only
			// rise.
			boolean b1 = Integer.valueOf(1).equals(call("update daily set zaixian=? where user_id=? and zaixian<? and ?<=(select duration+?-starttime from online where user_id=?)",
					times, user_id, times, times*60000L, System.currentTimeMillis(), user_id));
			boolean b2 = b1 && set("update user set mcoin=mcoin+"+money+" where id="+user_id);
			if(b1&&b2){
				rs.put("code", 0);
			}else {
				rs.put("code", 1);
			}
			requset.response("dealOnline", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/*
	 * 任务完成进度
	 */
	@Request("getfinsh")
	public void getFinish(@HReq HRequset requset){
		try {
			int user_id = getUser_id(requset);
			JSONObject rs = getUniqueResult("select * from mission_complete where user_id="+user_id);
			requset.response("getfinsh", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 获取菜谱
	 */
	@Request("getCaipus")
	public void getCaipu(@HReq HRequset requset){
		
		int user_id = getUser_id(requset);
		try {
			// Returns all of the caller's mycaipu rows; an empty array is still sent.
			JSONArray ja = get("select * from mycaipu where user_id="+user_id);
			requset.response("getCaipus", ja);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 完成每日任务进度
	 */
	@Request("addDaily")
	public void addDaily(@HReq HRequset requset,@SrcParam JSONObject object){
		JSONObject rs = new JSONObject();
		try {
			boolean result = false;
			int user_id = getUser_id(requset);
			int flag = object.getInt("flag");
			switch (flag) {
			case 1://烹饪
				// Cooking moves both the five-times counter and the running total forward.
				result = set("update missionprogress  set cook5=cook5+1 ,cookAll=cookAll+1 where user_id="+user_id);
				break;
			case 2://收集
				result = set("update missionprogress set collect5=collect5+1 where user_id="+user_id);
				break;
			case 3://结交
				result = set("update missionprogress set friend3=friend3+1 where user_id="+user_id);
				break;
			case 4://擂台赛出战
				result = set("update missionprogress set arena3=arena3+1 where user_id="+user_id);
				break;
			case 5://出售
				result = set("update missionprogress set sold3=sold3+1 where user_id="+user_id);
				break;

			// An unknown flag changes nothing and leaves result false, so the reply is code 1.
			default:
				break;
			}
			if(result){
				// On success the reply includes the progress row read again after the update.
				JSONObject progress = getUniqueResult("select * from missionprogress where user_id="+user_id);
				rs.put("code", 0);
				rs.put("progress", progress);
			}else {
				rs.put("code", 1);
			}
			requset.response("addDaily", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Request("Arena")
	public void arena(@HReq HRequset requset,@SrcParam JSONObject object){
		int user_id = getUser_id(requset);
		try {
			JSONObject rs = new JSONObject();
			// leitai is read as the caller's arena rank and rankAward as today's claim flag. A
			// missing row throws, and then no reply is sent.
			int myrank = getUniqueResult("select leitai from user where id="+user_id).getInt("leitai");
			int isget = getUniqueResult("select rankAward from daily where user_id="+user_id).getInt("rankAward");
			rs.put("myRank", myrank);
			rs.put("isget", isget);
			requset.response("Arena", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Request("getArena")
	public void getArena(@HReq HRequset requset,@SrcParam JSONObject object){

		try {
			JSONObject rs = new JSONObject();
			int user_id = getUser_id(requset);
			// The amount is worked out from the rank before the claim. The rankAward update from 0
			// to 1 matches once, and only then is mcoin added.
			int money = Tools.getArenaRank(getUniqueResult("select leitai from user where id=?", user_id).getInt("leitai"));
			boolean b1 = Integer.valueOf(1).equals(call("update daily set rankAward=1 where user_id=? and rankAward=0", user_id));
			boolean b2 = b1 && set("update user set mcoin=mcoin+"+money+" where id="+user_id);
			if(b1&&b2){
				rs.put("code", 0);
			}else {
				rs.put("code", 1);
			}
			requset.response("getArena", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Request("ConsumeHp")
	public void ConsumeHp(@HReq HRequset requset,@SrcParam JSONObject object){
		try {
			JSONObject rs = new JSONObject();
			int user_id = getUser_id(requset);
			// Success depends only on set's result for this id; the current tili value is not
			// checked.
			boolean b = set("update user set tili=tili-5 where id="+user_id);
			if(b){
				rs.put("code", 0);
			}else {
				rs.put("code", 1);
			}
			requset.response("ConsumeHp", rs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
