/*
 * Lets a player spend shuijing on a skill. With isUP, skill_lev rises by one and progress resets;
 * otherwise takeshuijing is added to skill_progress. The amount is then deducted through
 * Tools.modifyMoney, and the reply's code is 0 on success or 1 otherwise.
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
public class SkillService extends BaseService{
	
	@Request("upSkill")
	public void upSkill(@HReq HRequset requset, @SrcParam JSONObject object){
		try{
			JSONObject obj = new JSONObject();
			boolean result = false;
			if(object.getBoolean("isUP")){
				// Exactly one row must change: the skill must belong to the caller, and
				// takeshuijing must lie between 0 and the caller's current shuijing.
				result = Integer.valueOf(1).equals(call("update skill set skill_lev=skill_lev+1,skill_progress=0 where id=? and user_id=? and ? between 0 and (select shuijing from user where id=?)", object.getInt("id"), getUser_id(requset), object.getInt("takeshuijing"), getUser_id(requset)));
			}else{
				result = Integer.valueOf(1).equals(call("update skill set skill_progress=skill_progress+? where id=? and user_id=? and ? between 0 and (select shuijing from user where id=?)", object.getInt("takeshuijing"), object.getInt("id"), getUser_id(requset), object.getInt("takeshuijing"), getUser_id(requset)));
			}
			if(result){
				// The deduction runs after the skill update, so code 1 here still leaves the skill
				// change in place.
				if(Tools.modifyMoney(Constant.SHUIJING, -object.getInt("takeshuijing"), getUser_id(requset))){
					obj.put("code", 0);
				}else{
					obj.put("code", 1);
				}
			}else{
				obj.put("code", 1);
			}
			
			
			requset.response("upSkill", obj);
		}catch(JSONException e){e.printStackTrace();}
		
	}

}
