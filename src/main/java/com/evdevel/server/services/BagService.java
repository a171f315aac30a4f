/*
 * Game-bag request handlers that read and change a user's rows in the bag table through
 * BaseService's JDBC helpers. The user id always comes from the session's current user.
 * useBagGoods opens a pack into its listed goods or consumes a plain item, and abandonGoods
 * discards a quantity. The change paths reply with a code (0 for success, 1 for failure) and, on
 * success, the whole refreshed bag. getBagGoods looks up a single goods row so pack opening can
 * decide between adding to a row and inserting one.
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
import com.evdevel.server.utils.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

@Service
public class BagService extends BaseService {

	/*
	 * 游戏背包
	 */
	@Request("GetBags")
	public void getBags(@HReq HRequset requset) {// 获取背包信息
		// 0 when no user is bound to the session, so the query then selects user_id=0.
		int user_id = getUser_id(requset);

		JSONArray array;
		try {
			array = get("select * from bag where user_id=" + user_id);
			requset.response("GetBags", array);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Request("useBagGoods")
	public void useBagGoods(@HReq HRequset requset, @SrcParam JSONObject object) {// 使用背包1商品
		int user_id = getUser_id(requset);
		JSONObject rs = new JSONObject();

		try {
			boolean b =false;
			int insert=0;

			// A goods_info other than "-1" marks a pack; "-1" marks a plain item handled in the
			// else branch.
			if (!"-1".equals(object.getString("goods_info"))) {
				try {
					
					int id = object.getInt("id");
					// A pack that is not in the caller's bag gives an empty object, so reading
					// count fails and the JSONException catch below answers code 1.
					int packcount = getUniqueResult("select count from bag where id=? and user_id=?", id, user_id).getInt("count");// 礼包须在自己的背包里
					String item_info = object.getString("goods_info");
					// goods_info has the form "ids_count", so "g1,g2_3" gives each of g1 and g2
					// three more.
					String[] idsAndCount = item_info.split("_");
					String[] goodsIds = idsAndCount[0].split(",");
					for(String s:goodsIds){
						// A non-numeric count throws NumberFormatException. Only the outermost
						// catch handles it, and no response is sent then.
						int itemcount= Integer.parseInt(idsAndCount[1]);
						// 不在背包里新增一条装备记录
						JSONObject bagGoods = getBagGoods(s, user_id);
						// getBagGoods returns an empty object when the user has no row for that
						// goods, so has("goods_id") decides between update and insert.
						if(bagGoods.has("goods_id")){
							b = set("update bag set count=count+"+itemcount+" where id="+bagGoods.getInt("id"));
						}else{
							Object r = call("insert into bag (goods_id,count,user_id) values(?,?,?)", s, itemcount, user_id);
							// call yields the update count as an Integer, or false after an
							// SQLException, which maps to -1 here.
							insert = r instanceof Integer n ? n : -1;
						}
						
					}
					// b holds the most recent update's result and insert the most recent insert's
					// count, so the pack is consumed when either one reported success.
					if(b || insert>0){
						// 装备背包减少
						if(packcount>1){
							// Success means exactly one row changed; the Boolean false that call
							// returns on an error never equals Integer 1.
							b = Integer.valueOf(1).equals(call("update bag set count=count-1  where id=? and user_id=?", id, user_id));
						}else{
							b = Integer.valueOf(1).equals(call("delete from bag where id=? and user_id=?", id, user_id));
						}
						if (b) {
							JSONArray ja = get("select * from bag where user_id="+user_id);
							rs.put("code", 0);
							rs.put("bag_info", ja);
						} else {// 更新数据失败
							rs.put("code", 1);
						}
					}else{
						rs.put("code", 1);
					}
					requset.response("useBagGoods", rs);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					rs.put("code", 1);
					requset.response("useBagGoods", rs);
				}
			} else {
			
			try {
			
			int id = object.getInt("id");
			String goodsId = object.getString("goods_id");
			int delta = object.getInt("delta");
			
			boolean b1 =false;
			int count = getUniqueResult("select count from bag where id=? and user_id=?", id, user_id).getInt("count");// 物品须在自己的背包里
			// item01 adds 50 tili but caps the result at 300: 260 becomes 300, while 200 becomes
			// 250.
			if(goodsId.equals("item01")){//体力
				JSONObject o = getUniqueResult("select tili from user where id="+user_id);
				if(o.getInt("tili")>250){
					set("update user set tili=300 where id="+user_id);
				}else{
					set("update user set tili=tili+50 where id="+user_id);
				}
			}else if(goodsId.equals("item02")){
				
			}else if(goodsId.equals("item03")){
				
			}
			
			// 数量有即使，则减少即可
			if(count-delta>0){
				// For example, count 5 with delta 2 leaves 3, while delta 5 or more deletes the
				// row.
				b1 = Integer.valueOf(1).equals(call("update bag set count=count-? where id=? and user_id=?", delta, id, user_id));
			}else{
				b1 = Integer.valueOf(1).equals(call("delete from bag where id=? and user_id=?", id, user_id));
			}
			if (b1) {
				rs.put("code", 0);
				JSONArray ja = get("select * from bag where user_id="+user_id);
				rs.put("bag_info", ja);
			} else {// 更新数据失败
				rs.put("code", 1);
			}
			requset.response("useBagGoods", rs);
			} catch (Exception e) {
				e.printStackTrace();
				rs.put("code", 1);
				requset.response("useBagGoods", rs);
			}
			}

		} catch (NumberFormatException e) {

			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Returns the user's first row for goodsId as strings, with null columns stored as "". It
	 * returns an empty object when there is no row or the query fails.
	 */
	private static JSONObject getBagGoods(String goodsId, int user_id) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		JSONObject obj = new JSONObject();
		try {
			conn = pool.getConnection();
			ps = JDBCUtil.getPreparedStatement(conn, "select * from bag where goods_id=? and user_id=?");
			ps.setString(1, goodsId);
			ps.setInt(2, user_id);
			rs = ps.executeQuery();
			ResultSetMetaData data = rs.getMetaData();
			if (rs.next()) {
				int count = data.getColumnCount();
				for (int i = 0; i < count; i++) {
					String object = rs.getString(i + 1);
					obj.put(data.getColumnName(i + 1), object == null ? "" : object);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JDBCUtil.close(rs);
			JDBCUtil.close(ps);
			// The connection goes back to the pool even when the query throws.
			pool.returnConnection(conn);
		}
		return obj;
	}

	/**
	 * Always responds. After an exception the reply holds whatever keys were set before the
	 * failure, possibly none.
	 */
	@Request("abandonGoods")
	public void abandonGoods(@HReq HRequset requset, @SrcParam JSONObject object) {// 丢弃背包商品

		JSONObject rs = new JSONObject();
		int user_id = getUser_id(requset);
		try {
			int id = object.getInt("id");
			int delta = object.getInt("delta");
			boolean b;
			// 数量有即使，则减少即可
			JSONObject o = getUniqueResult("select count from bag where id=? and user_id=?", id, user_id);
			if(o.getInt("count")-delta>0){
				b = Integer.valueOf(1).equals(call("update bag set count=count-? where id=? and user_id=?", delta, id, user_id));
			}else{
				b = Integer.valueOf(1).equals(call("delete from bag where id=? and user_id=?", id, user_id));
			}
			
			if (b) {
				rs.put("code", 0);
				JSONArray ja = get("select * from bag where user_id="+user_id);
				rs.put("bag_info", ja);
			} else {// 更新数据失败
				rs.put("code", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		requset.response("abandonGoods", rs);
	}
}
