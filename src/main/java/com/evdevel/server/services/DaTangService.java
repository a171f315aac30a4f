/*
 * Game handlers that each resolve the caller's user id, change the bag, datang, user and mycaipu
 * tables, and reply with the rows the client needs to redraw. Customer seating lives in
 * datang.guke_info as comma-separated slots, each written as id&timestamp&0&extra: kaizhang
 * rebuilds the whole list, newGuKe writes one slot and may extend the list, and shangcai
 * overwrites or clears one slot. Cooking experience is turned into a level through chuyiArray by
 * getChuyiLv. Most handlers print and swallow exceptions, so a failure sends no reply;
 * tiaoZhanOver always replies.
 */
package com.evdevel.server.services;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import com.evdevel.anotation.HReq;
import com.evdevel.anotation.Request;
import com.evdevel.anotation.Service;
import com.evdevel.anotation.SrcParam;
import com.evdevel.mina.handler.HRequset;
import com.evdevel.server.utils.Constant;
import com.evdevel.server.utils.Tools;

@Service
public class DaTangService extends BaseService{
	
	/**
	 * Ascending thresholds read by getChuyiLv; each entry is the largest chuyi that still belongs
	 * to the level at its position plus one, so the table must stay strictly increasing.
	 */
	public static int[] chuyiArray = 
	{20,50,100,170,260,370,500,650,820,1010,1220,1450,1700,1970,2260,
		2570,2900,3250,3620,4010,4420,4850,5300,5770,6260,6770,7300,7850,8420,9010,9620,10250,10900,
		11570,12260,12970,13700,14450,15220,16010,16820,17650,18500,19370,20260,21170,22100,23050,
		24020,25010,26020,27050,28100,29170,30260,31370,32500,33650,34820,36010,37220,38450,39700,
		40970,42260,43570,44900,46250,47620,49010,50420,51850,53300,54770,56260,57770,59300,60850,
		62420,64010,65620,67250,68900,70570,72260,73970,75700,77450,79220,81010,82820,84650,86500,
		88370,90260,92170,94100,96050,98020};
	
	/**
	 * 大唐开张后,重新定义顾客跟身份
	 */
	@Request("kaizhang")
	public void newGuKeList(@HReq HRequset request, @SrcParam String newGukeList){
		int user_id = getUser_id(request);
		try {
			//顾客格式:新顾客id,上顾客id...
			String[] split = newGukeList.split(",");
			JSONObject json = new JSONObject();
			long currentTime = System.currentTimeMillis();
			String sql = "";
			// Each non-empty item is expected as id_extra and becomes id&now&0&extra, all sharing
			// one currentTime; an item without an underscore throws on gukeInfo[1] and ends the
			// handler with no reply. Example: "7_2,9_1" becomes "7&T&0&2,9&T&0&1".
			for (int i = 0; i < split.length; i++) {
				//新顾客id
				if(!split[i].equals("")){
					String[] gukeInfo = split[i].split("_");
					if(i == split.length-1){
						//最后一个
						sql += gukeInfo[0]+ "&" + currentTime + "&" +"0" +"&"+gukeInfo[1];
					}else{
						sql += gukeInfo[0] + "&" + currentTime + "&" +"0"+"&"+gukeInfo[1]+ ",";
					}
				}
			}
			//修改客人信息,停业
			boolean isUpdateSuccess = Integer.valueOf(1).equals(call("update datang set start_business=0,guke_info =? where user_id =?", sql, user_id));
			// Success means call returned the Integer 1; the same update sets start_business to 0,
			// and only on success is the reloaded datang row sent, otherwise just code 1.
			if(isUpdateSuccess){
				//更新成功
				JSONObject datangInfo = getUniqueResult("select * from datang where user_id=?", user_id);
				json.put("datangInfo", datangInfo);
				json.put("code", 0);
			}else {
				//更新失败
				json.put("code", 1);
			}
			
			request.response("kaizhang",json);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 一键挑选食材
	 */
	@Request("a_key_to_buy")
	public void a_key_to_buy(@HReq HRequset request, @SrcParam JSONObject object){
		int user_id = getUser_id(request);
		try {
			String ids = object.getString("id");
			int price = object.getInt("price");
			// Payment is taken once for the whole list and only when price is non-negative; if
			// modifyMoney refuses, nothing is added but the current bag is still returned.
			String[] split = ids.split(",");
			//扣钱
			boolean paid = price >= 0 && Tools.modifyMoney(Constant.MCOIN, -price, user_id);
			//物品加
			for (int i = 0; paid && i < split.length; i++) {
				if(!split[i].equals("")){
					// An existing bag row for this goods id is bumped by one, otherwise a row with
					// count 1 is inserted; a goods id listed twice is counted twice.
					JSONObject bagItemId = getUniqueResult("select id  from bag where goods_id = ? and user_id = ?", split[i], user_id);
					if(bagItemId.has("id")){
						call("update bag set count = count +1 where id = ?", bagItemId.getInt("id"));
					}else {
						call("insert into bag (id,goods_id,count,user_id) values(null,?,1,?)", split[i], user_id);
					}
				}
			}
			JSONArray bag = get("select * from bag where user_id=?", user_id);
			request.response("a_key_to_buy", bag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 烹饪
	 */
	@Request("pengren")
	public void pengren(@HReq HRequset request, @SrcParam JSONObject object ){
		int user_id = getUser_id(request);
		try {
			String id = object.getString("id");
			int exp = object.getInt("exp");
			String cailiao =object.getString("cailiao");
			boolean isSuccess = object.getBoolean("isSuccess");
			//烹饪出的菜在背包中的记录
			JSONObject bagItemId = getUniqueResult("select id  from bag where goods_id = ? and user_id = ?", id, user_id);
			JSONObject json = new JSONObject();
			// Only a successful cook adds experience, the dish and proficiency; the ingredients
			// below are consumed either way.
			if(isSuccess){
				//烹饪成功
				JSONObject user = getUniqueResult("select chuyi from user where id = "+user_id);
				int last_chuyi = user.getInt("chuyi");
				int chuyi  = last_chuyi + exp;
				int chuYiLv = getChuyiLv(chuyi);//厨艺等级
				// The dish enters the bag the same way as bought items; afterwards proficiency
				// rises by one only while it is below 100, and chuyi and lev are written together.
				if(bagItemId.has("id")){
					//之前拥有此菜,加1
					call("update bag set count = count +1 where id = ?", bagItemId.getInt("id"));
				}else {
					//之前没有,新加1
					call("insert into bag (id,goods_id,count,user_id) values(null,?,1,?)", id, user_id);
				}
				//菜谱熟练度+1
				call("update mycaipu set proficient = proficient+1 where proficient<100 and user_id=? and caipu_id=?", user_id, id);
				//厨艺更新
				set("update user set chuyi =  "+chuyi +" ,lev = "+chuYiLv+" where id = "+user_id);
				String caipu = "";
				// Only one recipe is granted per cook, the first threshold in this chain the new
				// total crosses: going from 50 to 100 crosses 53, 97, 99 and 100, yet only cb03 is
				// added.
				if(last_chuyi<53 && chuyi>=53){
					caipu = "cb03";
				}else if(last_chuyi< 97 && chuyi>=97){
					caipu = "cb04";
				}else if(last_chuyi<99 && chuyi>=99){
					caipu = "cb05";
				}else if(last_chuyi<100 && chuyi>=100){
					caipu = "cb06";
				}else if(last_chuyi<101 && chuyi>=101){
					caipu = "cb07";
				}
				// A new recipe starts at proficiency 70 and the full mycaipu list goes back with
				// it.
				if(!caipu.equals("")){
					set("insert into mycaipu values(null,"+user_id+",'"+caipu+"',70)");
					JSONArray array = get("select * from mycaipu where user_id = "+user_id);
					json.put("mycaipu", array);
					json.put("newCaipu", caipu);
				}
			}
			//材料减
			String[] split = cailiao.split(",");
			// Each listed material lowers its bag row by one; a material named twice is
			// decremented twice.
			for (int i = 0; i < split.length; i++) {
				if(!split[i].equals("")){
					call("update bag set count = count -1 where user_id= ? and goods_id =?", user_id, split[i]);
				}
				
			}
			JSONArray bag = get("select * from bag where user_id=?", user_id);
			json.put("bag", bag);
			request.response("pengren", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns 0 for chuyi at or below 0, the table length for anything above the last threshold,
	 * otherwise i+1 for the i with chuyiArray[i-1] < chuyi <= chuyiArray[i]: 20 gives 1, 21 gives
	 * 2, 100 gives 3.
	 */
	public static int getChuyiLv(int chuyi){
		int chuyiLv = 0;
		int prevChuyi = 0;
		if(chuyi > chuyiArray[chuyiArray.length-1]){
			chuyiLv = chuyiArray.length;
		}else{
			for (int i = 0; i < chuyiArray.length; i++) {
				if(chuyi > prevChuyi &&chuyi <= chuyiArray[i]){
					chuyiLv = i+1;
				}
				prevChuyi = chuyiArray[i];
			}
		}
		return chuyiLv;
	}
	
	
	/**
	 * 上菜
	 * 
	 */
	@Request("shangcai")
	public void shangcai(@HReq HRequset request, @SrcParam JSONObject object){
		int user_id = getUser_id(request);
		try {
			JSONObject json = new JSONObject();
			// Each optional key triggers its own independent step, so any combination may be sent;
			// the reply carries only the parts that changed.
			if(object.has("eatCai")){
				String eatCai = object.getString("eatCai");
				//菜减少
				call("update bag set count = count -1 where goods_id=? and user_id = ?", eatCai, user_id);
				JSONArray bag = get("select * from bag where user_id=?", user_id);
				json.put("bag", bag);
			}
			
			if(object.has("newGuke")){
				//新顾客
				String newGuke = object.getString("newGuke");
				int index = object.getInt("index");
				JSONObject  gukeInfoObj = getUniqueResult("select guke_info from datang where user_id = "+user_id);
				if(gukeInfoObj.has("guke_info")){
					String sql = "";
					String gukeInfo = gukeInfoObj.getString("guke_info");
					// index must point at an existing slot: this list is never extended, and an
					// out-of-range index throws, which the catch swallows, so no reply is sent.
					// split drops trailing empty slots, so cleared slots at the end vanish when
					// rejoined. An empty newGuke clears the slot while guke_count still rises by
					// one.
					String[] split = gukeInfo.split(",");
					String[] newGuke2 = newGuke.split("_");
					if(!newGuke.equals("")){
						split[index] = newGuke2[0]+ "&" +System.currentTimeMillis() +"&0"+"&"+newGuke2[1];
					}else{
						split[index] = "";
					}
					
					// Rejoins the slots with commas and no trailing separator.
					for (int i = 0; i < split.length; i++) {
						if(i == split.length-1){
							sql += split[i];
						}else {
							sql += split[i]+",";
						}
					}
					//修改
					call("update datang set guke_info=? , guke_count = guke_count+1 where user_id = ?", sql, user_id);
					JSONObject datang = getUniqueResult("select * from datang where user_id = "+user_id);
					json.put("datang", datang);
				}
			}
			
			// A recipe sent here is always inserted as a new row at proficiency 70.
			if(object.has("caipu_qigai") ){
				//新获得的菜
				String caipu_qigai = object.getString("caipu_qigai");
				//添加菜谱
				call("insert into mycaipu values(null,?,?,70)", user_id, caipu_qigai);
				json.put("user_caipu", get("select * from mycaipu where user_id =  "+user_id));
				
			}
			// koubei and final_price are added as given, so a negative value lowers reputation or
			// mcoin.
			if(object.has("koubei") ){
				//口碑
				int koubei = object.getInt("koubei");
				//修改口碑
				set("update user set reputation = reputation + "+koubei +" where id = "+user_id);
				json.put("koubei",koubei);
			}
			if(object.has("final_price")){
				//售价
				int final_price = object.getInt("final_price");
				//加金币
				set("update user set mcoin = mcoin + "+final_price+" where id = "+user_id);
				json.put("final_price",final_price);
				
			}
			request.response("shangcai", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 引荐顾客
	 */
	@Request("newGuKe")
	public void newGuke(@HReq HRequset request, @SrcParam JSONObject object){
		int user_id = getUser_id(request);
		try {
			JSONObject json = new JSONObject();
			if(object.has("newGuke")){
				//新顾客
				String newGuke = object.getString("newGuke");
				int index = object.getInt("index");
				JSONObject  gukeInfoObj = getUniqueResult("select guke_info from datang where user_id = "+user_id);
				if(gukeInfoObj.has("guke_info")){
					String sql = "";
					String gukeInfo = gukeInfoObj.getString("guke_info");
					String[] split = gukeInfo.split(",");
					String[] newGuke2 = newGuke.split("_");
					// The list grows to index+1 slots when index lies beyond it, padding with
					// empty slots, e.g. stored "a,b" with index 3 yields "a,b,,X&t&0&Y"; within
					// range only that slot is replaced, e.g. "a,b,c" with index 1 gives
					// "a,X&t&0&Y,c". Unlike shangcai, guke_count is left unchanged.
					int max_length = 0;
					if(split.length <= index){
						//索引超出当前桌号数
						max_length = (index+1);
					}else {
						//索引在当前桌号数之内
						max_length = split.length;
					}
					// The last position gets no trailing comma; it takes the new customer whenever
					// it is the index or lies past the stored slots, which can only happen when it
					// is the index.
					for (int i = 0; i < max_length; i++) {
						if(i == max_length-1){
							//最后一位
							if(i< split.length && i != index){
								sql += split[i];
							}else {
								sql +=  newGuke2[0]+ "&" +System.currentTimeMillis() +"&0"+"&"+newGuke2[1];
							}
						}else {
							if(i< split.length){
								if(i == index){
									sql += newGuke2[0]+ "&" +System.currentTimeMillis() +"&0"+"&"+newGuke2[1]+",";
								}else {
									sql += split[i]+",";
								}
							}else {
								if(i == index){
									sql += newGuke2[0]+ "&" +System.currentTimeMillis() +"&0"+"&"+newGuke2[1];
								}else {
									sql += ",";
								}
							}
							
						}
					}
					//修改
					call("update datang set guke_info=?  where user_id = ?", sql, user_id);
					JSONObject datang = getUniqueResult("select * from datang where user_id = "+user_id);
					json.put("datang", datang);
				}
			}
			request.response("newGuKe", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 使用礼花
	 */
	@Request("useLihua")
	public void useLihua(@HReq HRequset request, @SrcParam String itemId){
		int user_id = getUser_id(request);
		try {
			// Using the item always adds 25 to guke_count_temp, independent of the bag update's
			// result.
			JSONObject json = new JSONObject();
			//物品数量-1
			call("update bag set count = count -1 where goods_id = ? and user_id = ?", itemId, user_id);
			set("update datang set guke_count_temp = guke_count_temp+ 25 where user_id ="+user_id);
			JSONArray array = get("select * from bag where user_id = "+user_id);
			json.put("bag", array);
			request.response("useLihua", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 挑战赛结束
	 */
	@Request("tiaoZhanOver")
	public void tiaoZhanOver(@HReq HRequset request,@SrcParam JSONObject object){
		// json is created outside the try so the reply below is sent even when a step throws,
		// carrying whatever was filled in before the failure.
		JSONObject json = new JSONObject();
		int user_id = getUser_id(request);
		try {
			
			if(object.has("useItem")){
				//使用完的物品
				String useItem = object.getString("useItem");
				// Quotes and spaces are stripped so useItem is a plain comma list for find_in_set;
				// every bag row whose goods_id appears in it drops by one, once per row even if an
				// id is listed twice.
				call("update bag set count = count -1 where user_id = ? and find_in_set(goods_id, ?)", user_id, useItem.replace("'", "").replace(" ", ""));
			}
			
			if(object.has("iswin")){
				//是否赢了
				boolean isWin = object.getBoolean("iswin");
				json.put("iswin", isWin);
				if(isWin){
					//赢了
					if(object.has("defenderId")){
						//守擂人的id
						int defenderId = object.getInt("defenderId");
						int mcoin = object.getInt("mcoin");
						JSONObject defender = getUniqueResult("select leitai from user where id = "+defenderId);
						if(defender.has("leitai")){
							int leitai_defender = defender.getInt("leitai");
							int leitai_attacker = getUniqueResult("select leitai from user where id = "+user_id).getInt("leitai");
							// The two leitai values swap only when the attacker's is higher, e.g.
							// attacker 10 beating defender 3 leaves the attacker with 3 and the
							// defender with 10; otherwise the winner only gains mcoin and a win.
							if(leitai_attacker > leitai_defender ){
								set("update user set leitai = "+leitai_defender  +" ,mcoin = mcoin+"+mcoin+", win = win+1 where id="+user_id);
								set("update user set leitai = "+leitai_attacker +"  where id="+defenderId);
							}else {
								//之前没得到擂台,只加金币
								set("update user set  mcoin = mcoin + "+ mcoin +", win = win+1 where id="+user_id);
							}
						}else {
							set("update user set  mcoin = mcoin + "+ mcoin +", win = win+1 where id="+user_id);
						}
					}else {
						// Without a defender the win is counted only when shicai is present, and
						// that ingredient is then added to the bag like a purchase.
						if(object.has("shicai")){
							//新获得食材
							String shicai = object.getString("shicai");
							set("update user set   win = win+1 where id="+user_id);
							JSONObject bagItemId = getUniqueResult("select id from bag where goods_id = ? and user_id = ?", shicai, user_id);
							if(bagItemId.has("id")){
								call("update bag set count = count +1 where id = ?", bagItemId.getInt("id"));
							}else {
								call("insert into bag (id,goods_id,count,user_id) values(null,?,1,?)", shicai, user_id);
							}
						}
					}
					// The winner's row is reloaded with the columns from LoginService.userSql; a
					// loss only increments fail.
					json.put("user", getUniqueResult("select "+LoginService.userSql+" from user where id = "+user_id));
				}else {
					//输了
					set("update user set   fail = fail+1 where id="+user_id);
				}
				
			}
			JSONArray array = get("select * from bag where user_id="+user_id);
			json.put("bag", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.response("tiaoZhanOver", json);
	}
	
	/**
	 * 副本结束
	 */
	@Request("fubenOver")
	public void fubenOver(@HReq HRequset request,@SrcParam JSONObject object){
		int user_id = getUser_id(request);
		try {
			JSONObject json = new JSONObject();
			if(object.has("useItem")){
				//使用完的物品
				String useItem = object.getString("useItem");
				// Same find_in_set consumption as in tiaoZhanOver.
				call("update bag set count = count -1 where user_id = ? and find_in_set(goods_id, ?)", user_id, useItem.replace("'", "").replace(" ", ""));
			}
			if(object.has("iswin")){
				boolean iswin = object.getBoolean("iswin");
				json.put("isWin", iswin);
				// The reward item and itemCount are added on both win and loss, since this runs
				// before iswin is checked.
				String itemId = object.getString("itemId");
				int itemCount = object.getInt("itemCount");
				//背包
				JSONObject bagItemId = getUniqueResult("select id from bag where goods_id = ? and user_id = ?", itemId, user_id);
				if(bagItemId.has("id")){
					call("update bag set count = count +? where id = ?", itemCount, bagItemId.getInt("id"));
				}else {
					call("insert into bag (id,goods_id,count,user_id) values(null,?,?,?)", itemId, itemCount, user_id);
				}
				
				if(iswin){
					// progress advances by one only while it is at most guanId and below 23, e.g.
					// progress 5 with guanId 3 stays 5.
					int user_progress = object.getInt("guanId");
					set("update user set progress = progress+1 where progress <= "+ user_progress+" and progress <23 and id ="+user_id);
				}
				
			}
			JSONArray array = get("select * from bag where user_id="+user_id);
			json.put("bag", array);
			json.put("user", getUniqueResult("select "+LoginService.userSql+" from user where id = "+user_id));
			request.response("fubenOver", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
