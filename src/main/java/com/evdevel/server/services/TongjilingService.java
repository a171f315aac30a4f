/*
 * Returns the caller's tongjiling rows, and sells extra tiaozhan_count for mcoin, answering true
 * only when both the payment and the increment succeed.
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
public class TongjilingService extends BaseService{
	
	@Request("gettongjiling")
	public void gettongjiling(@HReq HRequset requset, @SrcParam int x) {
		JSONArray array = get("select * from tongjiling where user_id="+getUser_id(requset));
		requset.response("gettongjiling", array);
	}
	
	@Request("buycount")
	public void buycount(@HReq HRequset requset, @SrcParam JSONObject object) {
		boolean result = false;
		try{
			// money must be zero or negative, since it is added to mcoin. modifyMoney refuses any
			// drop below zero: money -50 against a balance of 30 fails, and count is not added.
			if(object.getInt("money") <= 0 && Tools.modifyMoney(Constant.MCOIN, object.getInt("money"), getUser_id(requset))){
				if(set("update user set tiaozhan_count=tiaozhan_count+"+object.getInt("count")+" where id="+getUser_id(requset))){
					result = true;
				}
			}
			requset.response("buycount", result);
		}catch(JSONException e){e.printStackTrace();}
		
	}

}
