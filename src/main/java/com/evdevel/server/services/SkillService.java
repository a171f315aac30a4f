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
public class SkillService extends BaseService{
	
	@Request("upSkill")
	public void upSkill(@HReq HRequset requset, @SrcParam JSONObject object){
		try{
			JSONObject obj = new JSONObject();
			boolean result = false;
			if(object.getBoolean("isUP")){
				result = set("update skill set skill_lev=skill_lev+1,skill_progress=0 where id="+object.getInt("id"));
			}else{
				result = set("update skill set skill_progress=skill_progress+"+object.getInt("takeshuijing")+" where id="+object.getInt("id"));
			}
			if(result){
				if(Tools.modifyMoney(4, -object.getInt("takeshuijing"), getUser_id(requset))){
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
