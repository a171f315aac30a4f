/*
 * Handles factory actions for the caller. addsolution raises factcount by one until it reaches 10
 * and stamps the caller's solution rows with the current time. addsmelter charges mcoin and
 * hunneng, restarts one factory row and replies with the smelting time taken from
 * factorySmelter_time.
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
public class GongChangService extends BaseService{

	@Request("addsolution")
	public void addsolution(@HReq HRequset requset,@SrcParam int x){
		try {
			int addcount = 0;
			JSONObject uniqueResult = getUniqueResult("select * from user where id="+getUser_id(requset));
			int factcount = uniqueResult.getInt("factcount");
			// At 9 one is added; at 10 or more nothing is added, but the update still runs and
			// still counts as success.
			if(factcount>=10){
				addcount = 0;
			}else{
				addcount = 1;
			}
			long time = System.currentTimeMillis();
			boolean result = true;
			
			// &= does not short-circuit, so the solution time is written even if the factcount
			// update fails; the reply is both results combined into a bare boolean.
			result &= set("update user set factcount=factcount+"+addcount+" where id="+getUser_id(requset));
			result &= set("update solution set time="+time+" where user_id="+getUser_id(requset)); 
			requset.response("addsolution", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request("addsmelter")
	public void addsmelter(@HReq HRequset requset,@SrcParam JSONObject data){
		try {
			boolean result = false;
			long nowtime = System.currentTimeMillis();
			JSONObject object = new JSONObject();
			// Costs arrive as zero or negative amounts, and any positive amount fails at once. The
			// factory update matches only the caller's row, and only while mcoin+money and
			// hunneng+hunneng stay non-negative. For example, mcoin 100 with money -120 changes no
			// row and gives code 1. The balances change only after exactly one factory row has
			// been updated.
			if (data.getInt("money") <= 0 && data.getInt("hunneng") <= 0 && Integer.valueOf(1).equals(call("update factory set time=?,status=0 where id=? and user_id=? and (select mcoin+?>=0 and hunneng+?>=0 from user where id=?)", nowtime, data.getInt("id"), getUser_id(requset), data.getInt("money"), data.getInt("hunneng"), getUser_id(requset))) && Tools.modifyMoney(Constant.MCOIN, data.getInt("money"), getUser_id(requset)) && Tools.modifyMoney(Constant.HUNNENG, data.getInt("hunneng"), getUser_id(requset))) {
				result = true;
				// The duration is sent in milliseconds; for example, 60 minutes becomes 3,600,000.
				object.put("time", Long.parseLong(Tools.properties.getProperty("factorySmelter_time")) * 60 * 1000);
			}
			if (result) {
				object.put("code", 0);
			} else {
				object.put("code", 1);
			}
			requset.response("addsmelter", object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
