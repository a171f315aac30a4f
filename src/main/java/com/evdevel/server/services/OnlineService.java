package com.evdevel.server.services;

import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import com.evdevel.anotation.HReq;
import com.evdevel.anotation.Request;
import com.evdevel.anotation.Service;
import com.evdevel.anotation.SrcParam;
import com.evdevel.mina.handler.HRequset;
import com.evdevel.server.utils.Tools;

@Service
public class OnlineService extends BaseService {
	@Request("onlineRaward")
	public void onlineRaward(@HReq HRequset requset, @SrcParam JSONObject object) {
		boolean result = true;
		try {
			if (!(set("update onlinetime set get_lev_" + object.getInt("num") + "=1 where user_id=" + getUser_id(requset)) && 
					Tools.modifyMoney(0, object.getInt("money"), getUser_id(requset)))) {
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
			int reward = object.getInt("reward");//奖励金额
			int flag = object.getInt("flag");//类型
			int order = object.getInt("order");//第几个
			boolean isUpdate = false;
			switch (flag) {
			case 0://每周签到
				if(order==0)
					isUpdate = set("update daily set sunday=1 where user_id="+user_id);
				else if(order==1)
					isUpdate = set("update daily set monday=1 where user_id="+user_id);
				else if(order==2)
					isUpdate = set("update daily set tuesday=1 where user_id="+user_id);
				else if(order==3)
					isUpdate = set("update daily set wednesday=1 where user_id="+user_id);
				else if(order==4)
					isUpdate = set("update daily set thirsday=1 where user_id="+user_id);
				else if(order==5)
					isUpdate = set("update daily set friday=1 where user_id="+user_id);
				else if(order==6)
					isUpdate = set("update daily set saturday=1 where user_id="+user_id);
				break;
			case 1://菜谱
				if(order==0)
					isUpdate = set("update culinary set first=1 where user_id="+user_id);
				else if(order==1)
					isUpdate = set("update culinary set second=1 where user_id="+user_id);
				else if(order==2)
					isUpdate = set("update culinary set third=1 where user_id="+user_id);
				else if(order==3)
					isUpdate = set("update culinary set fourth=1 where user_id="+user_id);
				else if(order==4)
					isUpdate = set("update culinary set fifth=1 where user_id="+user_id);
				else if(order==5)
					isUpdate = set("update culinary set sixth=1 where user_id="+user_id);
				else if(order==6)
					isUpdate = set("update culinary set seventh=1 where user_id="+user_id);
				else if(order==7)
					isUpdate = set("update culinary set eighth=1 where user_id="+user_id);
				else if(order==8)
					isUpdate = set("update culinary set nineth=1 where user_id="+user_id);
				else if(order==9)
					isUpdate = set("update culinary set tenth=1 where user_id="+user_id);
				break;
			case 2://在线
				if(order==0)
					isUpdate = set("update online set first=1 where user_id="+user_id);
				else if(order==1)
					isUpdate = set("update online set second=1 where user_id="+user_id);
				else if(order==2)
					isUpdate = set("update online set third=1 where user_id="+user_id);
				else if(order==3)
					isUpdate = set("update online set fourth=1 where user_id="+user_id);
				else if(order==4)
					isUpdate = set("update online set fifth=1 where user_id="+user_id);
				break;
			default:
				break;
			}
			boolean result = isUpdate && set("update user set mcoin=mcoin+"+reward+" where id="+user_id);
			if(isUpdate&&result){
				obj.put("code", 0);
			}else {
				obj.put("code", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requset.response("GetReward", obj);
	}
	
}
