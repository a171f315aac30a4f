/*
 * Serves the ranking requests: each handler builds SQL, runs it through the inherited get or call
 * helpers, and sends the JSON result back under its own request name. rank lists arena rivals near
 * the caller's leitai position. getAward pays a pending rank reward once. getRank returns three
 * leaderboards. Every handler finds the caller through getUser_id.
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
public class RankService extends BaseService {
	/**
	 * Column list for the outer select in rank; the window row number comes back as ranknum, and
	 * win_rate is the constant 0 set in the inner query.
	 */
	public static String challenge_column_str = "id, loginname, nickname, profession, mcoin, lev, reputation, chuyi, win, online, tili, leitai, win_rate, rownum ranknum, chance";
	
	public static String rank_column_str = "user.id, user.loginname, user.nickname,  user.mcoin, user.lev, user.reputation, user.chuyi, user.win";
	/**
	 * Leaderboards in the order getRank returns them. Index 0 counts each user's mycaipu rows
	 * through a left join, so users with no rows get a null menu_amount. Index 2 computes win_rate
	 * as win/(win+fail).
	 */
	public static String user_rank_sqls[] = {
		  "select * from " +
	      "(select user.id,user.loginname,user.nickname,user.mcoin,user.lev,user.reputation,user.chuyi,user.win,m.count as menu_amount from user LEFT JOIN " +
	      "(SELECT user_id,count(*) as count from mycaipu GROUP BY user_id) " +
	      "m on user.id = m.user_id " +
	      ") t order by chuyi desc, menu_amount desc",
		  "select " + rank_column_str + " from user where !ISNULL(profession) " + "order by mcoin desc, reputation desc ",
		  "select " + rank_column_str + ", win/(win+ fail) win_rate from user where !ISNULL(profession) " + "order by win desc, win_rate desc ",
	};
	
	/**
	 * Number of rows kept above the caller when rank computes its lower bound.
	 */
	private final int RIVAL_AMOUNT_P1 = 6;
	private final String LIMIT_RS = " limit 20";

	/**
	 * 获取当前玩家在擂台排名附近的对手
	 */
	@Request("rank")
	public void rank(@HReq HRequset requset, @SrcParam int x) {
		// t2 finds the caller's row number r among users with a profession, ordered by leitai, and
		// sets min_l = max(0, r-6). The outer query keeps rows past min_l, up to 6. If r is 10,
		// min_l is 4 and rows 5 to 10 qualify. If r is 3, min_l is 0 and rows 1 to 6 qualify. A
		// caller with no profession has no t2 row, so the result is empty.
		JSONArray result = get("select " + challenge_column_str + " from " + 
						"(" +
							"select u.*, 0 win_rate, ROW_NUMBER() OVER (ORDER BY leitai) rownum from user u, " +
							"(select @rownum:= 0) b " + 
							"where !ISNULL(u.profession) " +
							"order by leitai" +
						") t, " +
						"(" + 
							"select @min_l:= if(rownum< " + RIVAL_AMOUNT_P1 + ", 0, rownum- " + RIVAL_AMOUNT_P1 + ") min_l " +
							"from " + 
							"(" +
							"select u.id, ROW_NUMBER() OVER (ORDER BY leitai) rownum from user u, " +
							"(select @rownum:= 0) b " +
							"where !ISNULL(u.profession) " +
							"order by leitai" +
							") t " +
							"where id= " + getUser_id(requset) +
						") t2 " +
						"where rownum > t2.min_l limit 6");
		requset.response("rank",result);
	}
	
	@Request("getAward")
	public void getAward(@HReq HRequset requset, @SrcParam JSONObject object) {
		boolean result = false;
		// The status change from 1 to 0 must touch exactly one row, so a reward is claimed at most
		// once; a repeat call finds no status=1 row and answers false.
		if(Integer.valueOf(1).equals(call("update rank set status=0 where user_id=? and status=1", getUser_id(requset)))){
			try {
				// The mcoin amount comes from the stored rank through getArenaRank, which pays 0
				// past rank 50; reputation comes from the client's object. Because of &&,
				// reputation is added only if the mcoin update succeeds. The status stays 0 either
				// way.
				if(Tools.modifyMoney(Constant.MCOIN, Tools.getArenaRank(getUniqueResult("select rank from rank where user_id=?", getUser_id(requset)).getInt("rank")), getUser_id(requset))&&Tools.modifyMoney(Constant.REPUTATION, object.getInt("reputation"), getUser_id(requset))){
					result = true;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		requset.response("getAward", result);
		
	}

	@Request("getRank")
	public void getRank(@HReq HRequset request, @SrcParam int x) {
		JSONArray result_arrays = new JSONArray();
		try {
			// Each leaderboard is cut to 20 rows, and its position in the array matches its index
			// in user_rank_sqls.
			result_arrays.put(0, get( user_rank_sqls[0] + LIMIT_RS));
			result_arrays.put(1, get( user_rank_sqls[1] + LIMIT_RS));
			result_arrays.put(2, get( user_rank_sqls[2] + LIMIT_RS));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.response("getRank", result_arrays);
	}
}
