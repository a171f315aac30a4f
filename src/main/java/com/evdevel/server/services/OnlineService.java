/*
 * Pays online-time rewards and the weekly sign-in, cooking and online reward slots. Each claim
 * turns one flag column in a per-user table from 0 to 1 with a conditional update. It credits
 * mcoin only when exactly one row changed, so each flag pays once. ONLINE_MINUTES turns a tier
 * into the minutes passed to Tools.getOnlineRewards; onlineRaward counts tiers from 1 and
 * GetReward counts them from 0.
 */
package com.evdevel.server.services;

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
public class OnlineService extends BaseService {
	/** 各档在线奖励所需的分钟数 */
	private static final int[] ONLINE_MINUTES = {10, 30, 60, 90, 120};

	@Request("onlineRaward")
	public void onlineRaward(@HReq HRequset requset, @SrcParam JSONObject object) {
		boolean result = true;
		try {
			// num is joined into the column name get_lev_<num>, and the amount comes from
			// ONLINE_MINUTES[num-1]; for example, num 3 means 60 minutes. The credit runs only
			// after the flag update has matched exactly one row.
			if (!(Integer.valueOf(1).equals(call("update onlinetime set get_lev_" + object.getInt("num") + "=1 where user_id=? and get_lev_" + object.getInt("num") + "=0", getUser_id(requset))) && 
					Tools.modifyMoney(Constant.MCOIN, Tools.getOnlineRewards(ONLINE_MINUTES[object.getInt("num") - 1]), getUser_id(requset)))) {
				result = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requset.response("onlineRaward", result);
	}
	
	@Request("GetReward")
	public void getReward(@HReq HRequset requset,@SrcParam JSONObject object){
		JSONObject obj = new JSONObject();
		int user_id = getUser_id(requset);
		try {
			// reward is sent by the client and paid as given for flags 0 and 1; for flag 2 it is
			// replaced below.
			int reward = object.getInt("reward");//奖励金额
			int flag = object.getInt("flag");//类型
			int order = object.getInt("order");//第几个
			boolean isUpdate = false;
			switch (flag) {
			case 0://每周签到
				// Orders 0 to 6 map to the weekday columns starting from sunday; any other order
				// leaves isUpdate false.
				if(order==0)
					isUpdate = Integer.valueOf(1).equals(call("update daily set sunday=1 where user_id=? and sunday=0", user_id));
				else if(order==1)
					isUpdate = Integer.valueOf(1).equals(call("update daily set monday=1 where user_id=? and monday=0", user_id));
				else if(order==2)
					isUpdate = Integer.valueOf(1).equals(call("update daily set tuesday=1 where user_id=? and tuesday=0", user_id));
				else if(order==3)
					isUpdate = Integer.valueOf(1).equals(call("update daily set wednesday=1 where user_id=? and wednesday=0", user_id));
				else if(order==4)
					isUpdate = Integer.valueOf(1).equals(call("update daily set thirsday=1 where user_id=? and thirsday=0", user_id));
				else if(order==5)
					isUpdate = Integer.valueOf(1).equals(call("update daily set friday=1 where user_id=? and friday=0", user_id));
				else if(order==6)
					isUpdate = Integer.valueOf(1).equals(call("update daily set saturday=1 where user_id=? and saturday=0", user_id));
				break;
			case 1://菜谱
				// Orders 0 to 9 map to the ten culinary columns from first to tenth.
				if(order==0)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set first=1 where user_id=? and first=0", user_id));
				else if(order==1)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set second=1 where user_id=? and second=0", user_id));
				else if(order==2)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set third=1 where user_id=? and third=0", user_id));
				else if(order==3)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set fourth=1 where user_id=? and fourth=0", user_id));
				else if(order==4)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set fifth=1 where user_id=? and fifth=0", user_id));
				else if(order==5)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set sixth=1 where user_id=? and sixth=0", user_id));
				else if(order==6)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set seventh=1 where user_id=? and seventh=0", user_id));
				else if(order==7)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set eighth=1 where user_id=? and eighth=0", user_id));
				else if(order==8)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set nineth=1 where user_id=? and nineth=0", user_id));
				else if(order==9)
					isUpdate = Integer.valueOf(1).equals(call("update culinary set tenth=1 where user_id=? and tenth=0", user_id));
				break;
			case 2://在线
				if(order==0)
					isUpdate = Integer.valueOf(1).equals(call("update online set first=1 where user_id=? and first=0", user_id));
				else if(order==1)
					isUpdate = Integer.valueOf(1).equals(call("update online set second=1 where user_id=? and second=0", user_id));
				else if(order==2)
					isUpdate = Integer.valueOf(1).equals(call("update online set third=1 where user_id=? and third=0", user_id));
				else if(order==3)
					isUpdate = Integer.valueOf(1).equals(call("update online set fourth=1 where user_id=? and fourth=0", user_id));
				else if(order==4)
					isUpdate = Integer.valueOf(1).equals(call("update online set fifth=1 where user_id=? and fifth=0", user_id));
				break;
			default:
				break;
			}
			// For online slots the client's amount is ignored. Order 0 to 4 picks 10 to 120
			// minutes; for example, order 2 means 60 minutes. The index is read only when isUpdate
			// is true, which means the order matched 0 to 4.
			if(flag==2&&isUpdate)
				reward = Tools.getOnlineRewards(ONLINE_MINUTES[order]);
			// Short-circuits, so mcoin is added only after a flag has changed.
			boolean result = isUpdate && set("update user set mcoin=mcoin+"+reward+" where id="+user_id);
			if(isUpdate&&result){
				obj.put("code", 0);
			}else {
				obj.put("code", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent in every case, and obj stays empty if reading a request field failed.
		requset.response("GetReward", obj);
	}
	
}
