/*
 * Reads a player's bag rows and skills through the inherited get, binding user_id as the only
 * query parameter.
 */
package com.evdevel.server.services;

import atg.taglib.json.util.JSONArray;

/**
 * 玩家的资料：客户端拿到的用户列，穿戴的装备、镶嵌的宝石、技能和巧械
 */
public class LoginService extends BaseService {
	public static String userSql = "id,loginname,nickname,profession,sex,headimage,lev,user_lev,exp,mcoin,hcoin,reputation,hunneng,shuijing,power,tili,chuyi,leitai,win,fail,progress,city,mission_id,mission_status";

	public JSONArray getTakeEquip(int user_id) {
		return get("select * from bag where user_id=? and isTake=1 and type='equip'", user_id);
	}

	public JSONArray getTakeBaoShi(int user_id) {
		// Rows of type baoshi also need a nonzero xiangqian_id.
		return get("select * from bag where user_id=? and isTake=1 and type='baoshi' and xiangqian_id<>0", user_id);
	}

	public JSONArray getSkills(int user_id) {
		return get("select * from t_skill where user_id=?", user_id);
	}

	public JSONArray getQiaoxie(int user_id) {
		// Unlike the other bag queries, this one ignores isTake.
		return get("select * from bag where user_id=? and type='qiangxie'", user_id);
	}
}
