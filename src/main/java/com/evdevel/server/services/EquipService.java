/*
 * Handles bag items of type qiangxie: buying pays mcoin through Tools.modifyMoney and inserts the
 * row, upgrading pays HUNNENG and raises goods_lev, cutMoney charges for a roll and returns
 * chances and ranges, xilian applies the rolled changes, and takeit marks one item as taken. Every
 * write is tied to the caller's user_id, so client ids only match that user's rows.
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
public class EquipService extends BaseService{

	@Request("buyqiangxie")
	public void buyqiangxie(@HReq HRequset request , @SrcParam JSONObject object) {
		boolean result = false;
		try {
			// Money is deducted before the insert; if the insert does not report exactly one row,
			// the same amount is credited back, and the client gets true only when both succeed.
			if (object.getInt("money") >= 0 && Tools.modifyMoney(Constant.MCOIN, -object.getInt("money"), getUser_id(request))) {
				if(Integer.valueOf(1).equals(call("insert into bag (goods_code,goods_lev,user_id,count,type,xilian,speed,danyao,xishu) VALUES (?,1,?,1,'qiangxie',0,?,?,?)",
						object.getString("goods_code"), getUser_id(request), object.getDouble("speed"), object.getInt("danyao"), object.getDouble("xishu")))){
					
					result = true;
				}else {
					Tools.modifyMoney(Constant.MCOIN, object.getInt("money"), getUser_id(request));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		request.response("buyqiangxie", result);
	}

	@Request("qiangxueuplevel")
	public void qiangxueuplevel(@HReq HRequset requset, @SrcParam JSONObject object) {
		boolean result = false;
		try {
			// The && chain stops at the first false, so a refused payment skips the upgrade; the
			// upgrade counts only when exactly one row changes.
			if(object.getInt("hunneng") >= 0 && Tools.modifyMoney(Constant.HUNNENG, -object.getInt("hunneng"), getUser_id(requset))
					&& Integer.valueOf(1).equals(call("update bag set goods_lev=goods_lev+1 where id=? and user_id=?", object.getInt("id"), getUser_id(requset)))){
				result = true;
			}
			
			requset.response("qiangxueuplevel", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Request("cutMoney")
	public void cutMoney(@HReq HRequset requset , @SrcParam JSONObject object) {
		JSONObject obj = new JSONObject();
		try {
			if (Tools.modifyMoney(object.getInt("type"), -object.getInt("money"), getUser_id(requset))) {
				obj.put("code", 0);
				// chance falls by one per count up to 10, e.g. count 4 gives 96, then follows
				// 11/(count+1)*100, e.g. count 21 gives 50; each slot gets its own RandomNum draw,
				// and data2 is two thirds of the others, e.g. count 4 gives 0.07 and about 0.0467.
				float chance;
				if(object.getInt("count")<=10){
					chance = 100-1f*object.getInt("count");
				}else{
					chance = 11f/(object.getInt("count")+1)*100;
				}
				for (int i = 0; i < 3; i++){
					if (i==2){
						obj.put(i+"", Tools.RandomNum(chance));
						obj.put("data"+i, (object.getDouble("count")*0.005+0.05)/3*2);
					}else{
						obj.put(i+"", Tools.RandomNum(chance));
						obj.put("data"+i, object.getDouble("count")*0.005+0.05);
					}
				}
			} else {
				obj.put("code", 1);
				obj.put("info", "洗练失败");
			}
			requset.response("cutMoney", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 洗练结束
	 */
	@Request("xilian")
	public void xilian(@HReq HRequset requset , @SrcParam JSONObject object) {
		boolean result = false;
		try {
			// speed is subtracted while danyao and xishu are added in one statement; true only
			// when exactly one of this user's bag rows changed.
			if (Integer.valueOf(1).equals(call("update bag set speed=speed-?,danyao=danyao+?,xishu=xishu+?,xilian=xilian+1 where id=? and user_id=?",
					object.getDouble("speed"), object.getInt("danyao"), object.getDouble("xishu"), object.getInt("id"), getUser_id(requset)))) {
			
				result = true;
			}
			
			requset.response("xilian", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request("takeit")
	public void takeit(@HReq HRequset requset , @SrcParam int id) {
		boolean result = false;
		// All of the user's taken items are cleared first, then the chosen one is set, so at most
		// one row ends up with isTake=1; true only when both steps report success.
		if (set("update bag set isTake=0 where user_id=" + getUser_id(requset)+" and isTake=1") 
				&& Integer.valueOf(1).equals(call("update bag set isTake=1 where id=? and user_id=?", id, getUser_id(requset)))) {
			result = true;
		}
		requset.response("takeit", result);
	}
	
}
