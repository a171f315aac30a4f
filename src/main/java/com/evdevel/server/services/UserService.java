/*
 * Serves the per-user requests of a game server: friends and messages, bag items, currency, user
 * properties, missions, levelling and battle results. Each @Request method gets the caller's id
 * from the connection through the inherited getUser_id or getCurrentJsonObject. It then runs SQL
 * through the inherited get, set, insert, call, getCount, getUniqueResult or batch helpers, and
 * answers with r.response under a message name. Item stacking lives in insertOrUpdateEquip and
 * deleteOrUpdateEquip, which many handlers reuse. update_user turns keys of the form column=suffix
 * into one UPDATE and is shared by synthesize_update and modify. Experience becomes levels through
 * updateUserLev and updateHeroLev.
 */
package com.evdevel.server.services;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import com.evdevel.anotation.HReq;
import com.evdevel.anotation.Param;
import com.evdevel.anotation.Request;
import com.evdevel.anotation.Service;
import com.evdevel.anotation.SrcParam;
import com.evdevel.gdx.core.utils.Singleton;
import com.evdevel.mina.handler.HRequset;
import com.evdevel.server.utils.Constant;
import com.evdevel.server.utils.Tools;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.callavia.scenes.localdata.Shop;

@Service
public class UserService extends BaseService{
	
	/**
	 * One bag row never holds more than this. insertOrUpdateEquip only tops up rows below it and
	 * splits any overflow into new rows of at most this size.
	 */
	private final int MAX_PILE = 900000;//最大堆叠数量
	/**
	 * Group 2 is the column name and group 3 the suffix. For the key nickname=t, group 2 is
	 * nickname and group 3 is t. find is used rather than matches, so a key without '=' simply
	 * fails to match.
	 */
	private final Pattern prop_p = Pattern.compile("((\\S+)=)(\\S+)");//匹配更新属性的正则式
	private final String DIGITAL_SUFFIX = "d";//表示更新值为数字的属性后缀
	private final String TEXT_SUFFIX = "t";	//表示更新值为字符串的属性后缀
	private final String DIGITALU_SUFFIX = "da";//表示更新值为数字变量的属性名后缀
	/**
	 * The whole matched key must equal one of these forms. Only nickname or loginname with suffix
	 * t, and mcoin or hcoin with suffix da, are accepted by update_user.
	 */
	private final Pattern user_column_p = Pattern.compile("(nickname|loginname)=t|(mcoin|hcoin)=da");//客户端可以更新的用户属性：名字和花掉的金币
	
	/**
	 * Used both as table names in SQL and as the optional section keys of a synthesize_update
	 * request and reply.
	 */
	public final String USER_TN = "user";
	public final String BAG_TN = "bag";
	public final String MENU_TN = "menu";
	public final String SERIAL_NUMBER = "serial_number";
	
	/**
	 * update_user appends these characters while building the SET clause. A trailing COMMA also
	 * shows that at least one column was added.
	 */
	public final char QUOTE = '\'';
	public final char SPACE = ' ';
	public final char COMMA = ',';
	public final char ADD = '+';
	
	/**
	 * Two-parameter stored-procedure call, run only by call_test.
	 */
	private final String CALL_INSERT_MENT_P = "CALL insert_ment_p(?, ?)";
	
	/**
	 * 转义SQL字符串中的引号和反斜杠
	 */
	private static String escapeSql(String value){
		// A null result is concatenated by callers as the text null.
		if(value==null){
			return null;
		}
		// Makes a value fit inside a single-quoted SQL literal. For example O'Neil\x becomes
		// O''Neil\\x. Callers must still add the surrounding quotes themselves.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * 用反引号引用列名
	 */
	private static String quoteColumn(String name){
		// Embedded backticks are doubled, so nick`name becomes `nick``name`.
		return "`" + name.replace("`", "``") + "`";
	}
	
	/**
	 * 将值转换为数字文本，不是数字时返回null
	 */
	private static String numericValue(Object value){
		try {
			// The value is stringified, trimmed and parsed; toPlainString drops exponent form. For
			// example " -25 " gives -25 and 1E+3 gives 1000. A value such as abc, or a null value
			// that becomes the text null, throws NumberFormatException and yields null.
			return new BigDecimal(String.valueOf(value).trim()).toPlainString();
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	@Request(value="friend")
	public void friend(@HReq HRequset r,@SrcParam int i){
		// The session's user object; its id keys all three lists below.
		JSONObject u = getCurrentJsonObject(r);
		JSONObject o = new JSONObject();
		try {
			int user_id = u.getInt("id");
			o.put("friend", getFriend(user_id));
			o.put("near", getNear(user_id));
			o.put("message", getMessage(user_id));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		r.response("friend", o);
	}
	
	
	public JSONArray getFriend(int user_id){
		
		// The inner select maps each friendship row to the id on the other side from the caller,
		// so a row stored in either direction lists the friend. The join with rank keeps only
		// users that have a rank row. Results are ordered by level, descending.
		String sql = "SELECT `user`.id id,`user`.loginname loginname,`user`.nickname nickname,user.user_lev lev,`user`.headimage headimage,rank.rank rank FROM user INNER JOIN (select IF(friend.my_id='"+user_id+"',friend.your_id,friend.my_id) f_uuid FROM friend where friend.my_id='"+user_id+"' or friend.your_id='"+user_id+"')a ON a.f_uuid=`user`.id INNER JOIN rank where rank.user_id=a.f_uuid order by user.user_lev desc ";
		return get(sql);
	}
	
	/**
	 * Picks up to 20 random users within five levels of the caller, excluding the caller, then
	 * re-sorts them by level, descending. The first ? is the caller's level lookup and the second
	 * is the exclusion.
	 */
	public JSONArray getNear(int user_id){
		return get("select c.* from (SELECT `user`.id id,`user`.loginname loginname,`user`.nickname nickname,user.user_lev lev,`user`.headimage headimage,rank.rank rank FROM `user`,rank where (select me.user_lev from `user` me where me.id=?) BETWEEN user.user_lev-5 and user.user_lev+5 and user.id<>? and rank.user_id=user.id ORDER BY RAND() LIMIT 20)c ORDER BY c.lev desc", user_id, user_id);
	}
	
	public JSONArray getMessage(int user_id){
		// Each message row is joined with its sender's user row. sendMessage pushes rows of this
		// same shape.
		return get("SELECT * FROM `message` INNER JOIN `user` ON `user`.id=message.send_from_id where send_to_id="+user_id);
	}
	
	@Request(value="delfriend")
	public void delfriend(@HReq HRequset r,@SrcParam int your_id){
		JSONObject o = new JSONObject();
		try {
			int my_id = getUser_id(r);
			// Deletes the friendship in both directions. Code 0 when set reports success,
			// otherwise code 1 with an info text.
			boolean f = set("delete from friend where (my_id="+my_id+" and your_id="+your_id+") or (my_id="+your_id+" and your_id="+my_id+")");
			if(f){
				o.put("code", 0);
			}else{
				o.put("code", 1);
				o.put("info", "删除失败");
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		r.response("delfriend", o);
	}
	
	@Request(value="addfriend")
	public void addfriend(@HReq HRequset r,@SrcParam int your_id){
		JSONObject o = new JSONObject();
		try {
			int my_id = getUser_id(r);
			// An existing friendship answers code 1 without inserting, so repeated requests do not
			// add more rows.
			if(isFriend(my_id,your_id)){
				o.put("code", 1);
				o.put("info", "该玩家已经是你的好友，不能再次添加");
			}else if(set("insert into friend values(null,'"+my_id+"','"+your_id+"')")){
				o.put("code", 0);
			}else{
				o.put("code", 1);
				o.put("info", "添加失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		r.response("addfriend", o);
	}
	
	/**
	 * 判断两个人是否为好友
	 * @param user_uuid_me 自己的id
	 * @param user_uuid_you 对方的id
	 * @return
	 * @throws Exception
	 */
	public boolean isFriend(int user_uuid_me,int user_uuid_you) throws Exception{
		// Counts rows matching the pair in either order; any count above zero means they are
		// friends.
		String sql = "select count(*) rowCount from friend where (my_id='"+user_uuid_me+"' and your_id='"+user_uuid_you+"') or (my_id='"+user_uuid_you+"' and your_id='"+user_uuid_me+"')";
		int rowCount = getCount(sql);
		return rowCount>0;
	}
	
	@Request(value="search")
	public void search(@HReq HRequset r,@SrcParam String name){
		JSONObject u = getCurrentJsonObject(r);
		try {
			int u_id = u.getInt("id");
			// The escaped name is wrapped in %, so any nickname containing it matches. The caller
			// is excluded, and at most 20 random rows are returned.
			JSONArray a = get("select `user`.id id,`user`.loginname loginname,`user`.nickname nickname,user.user_lev lev,`user`.headimage headimage,rank.rank rank  FROM `user`,rank where `user`.id <> '"+u_id+"' and `user`.id=rank.user_id AND `user`.nickname LIKE '%"+escapeSql(name)+"%' ORDER BY RAND() LIMIT 20");
			// A response is sent only on this path; a JSON failure leaves the request unanswered.
			r.response("search", a);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	@Request(value="sendMessage")
	public void sendMessage(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			int id = 0;
			boolean f = false;
			if (o!=null) {
				// insert yields the new row id. A null o leaves id at 0, so the reply is false.
				id = insert("insert into message values(null,'" + o.getInt("send_to_id") + "','" + getUser_id(r)+ "','"+ escapeSql(o.getString("content")) + "',now())");
			}
			if(id>0){
				f = true;
				// Reloads the stored message joined with its sender so the push matches the row
				// shape of getMessage.
				JSONObject respo = getUniqueResult("SELECT * FROM `message` INNER JOIN `user` ON `user`.id=message.send_from_id where message.id="+id);
				// Walks the inherited idHRequestMapping connections and pushes sendmsg to the
				// first one whose user is the recipient, then stops. If the recipient has no
				// connection, nothing is pushed but the sender still gets true.
				for (Iterator<Integer> it = idHRequestMapping.keySet().iterator(); it.hasNext();) {
					HRequset hh = idHRequestMapping.get(it.next());
					if(getUser_id(hh)==o.getInt("send_to_id")){
						hh.response("sendmsg", respo);
						break;
					}
				}
			}

			r.response("sendMessage",f);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Request(value="delMessage")
	public void delMessage(@HReq HRequset r,@SrcParam int id){
		// Succeeds only when call yields Integer 1. The row must exist and be addressed to the
		// caller, so users cannot delete others' messages.
		boolean f = Integer.valueOf(1).equals(call("DELETE FROM message where id=? and send_to_id=?", id, getUser_id(r)));
		r.response("delMessage", f);
	}
	
	@Request(value="clearMessage")
	public void clearMessage(@HReq HRequset r,@SrcParam int i){
		// Removes every message sent to the caller. The reply uses the same delMessage name as a
		// single delete.
		boolean f = set("DELETE FROM message where send_to_id="+getUser_id(r));
		r.response("delMessage", f);
	}
	
	@Request(value="otherProperty")
	public void otherProperty(@HReq HRequset r,@SrcParam int id){
		JSONObject o = new JSONObject();
		
		// Uses a fresh LoginService to load another user's equips, baoshi, skills and qiaoxie by
		// the requested id.
		LoginService ls = new LoginService();
		try {
			// The inner join with view_userzhanli means a user missing from that view yields no
			// row.
			o.put("user", getUniqueResult("select user.nickname,user.user_lev,view_userzhanli.zhanli as zhanli from user INNER JOIN view_userzhanli on `user`.id=view_userzhanli.id where `user`.id="+id));
			o.put("equips", ls.getTakeEquip(id));
			o.put("baoshi", ls.getTakeBaoShi(id));
			o.put("skills", ls.getSkills(id));
			o.put("bag", ls.getQiaoxie(id));//巧械
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		r.response("otherProperty", o);
	}
	

	
	/**
	 * 买道具相关的card
	 * @param goods_code
	 * @param user_id
	 * @param goods_count
	 * @param type
	 * @return
	 */
	public int insertOrUpdateEquip(String goods_code,int user_id,int goods_count,String type){
		// -1 sentinels: count -1 means no partially filled stack was found, and bag_id -1 is
		// returned when nothing was written.
		int count = -1;
		int bag_id = -1;
		goods_code = escapeSql(goods_code);
		try {
			// Candidate stacks have the same goods, are below MAX_PILE, and are neither taken nor
			// inlaid. The last row returned is the one topped up.
			JSONArray bags = get("select count,id from bag where user_id="+user_id+" and goods_id='"+goods_code+"' and count<"+MAX_PILE+" and isTake=0 and xiangqian_id=0");
			if (bags != null && bags.size() != 0) {
				count = bags.getJSONObject(bags.size() - 1).getInt("count");
			}
			System.out.println(count);
			// Overflow example: a stack of 899000 plus 5000 sets that row to 900000. goods_count
			// becomes 5000 + 899000 - 900000 = 4000, and count resets to -1 so the 4000 go into
			// new rows.
			if (count >= 0 && count + goods_count > MAX_PILE) {
				//修改前一个
				set("update bag set count="+MAX_PILE+" where id=" + bags.getJSONObject(bags.size()-1).getInt("id"));
				//余下的按新物品分堆
				goods_count += count - MAX_PILE;
				count = -1;
			}
			if (count < 0) {
				//背包中不存在
				for (int i = (goods_count - 1) / MAX_PILE + 1; i > 0; i--) {
					if (i == 1)
						bag_id = insert("insert into bag (user_id,goods_id,goods_code,type,count,id) values ("+user_id+",'"+goods_code+"','"+goods_code+"','"+escapeSql(type)+"',"+((goods_count - 1) % MAX_PILE + 1)+", null)");
					else
						bag_id = insert("insert into bag (user_id,goods_id,goods_code,type,count,id) values ("+user_id+",'"+goods_code+"','"+goods_code+"','"+escapeSql(type)+"',"+MAX_PILE+", null)");
				}
			} else {
				//背包中存在
				set("update bag set count=count+" + goods_count + " where  id=" + bags.getJSONObject(bags.size()-1).getInt("id"));
				// The returned id is the stack that was just topped up.
				bag_id = bags.getJSONObject(bags.size() - 1).getInt("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bag_id;
	}
	
	/**
	 * 卖道具相关的card
	 * @param goods_code
	 * @param user_id
	 * @param goods_count
	 * @return
	 */
	public JSONArray deleteOrUpdateEquip(String goods_code,int user_id,int goods_count){
		// One entry per touched row: id, isDelete, and the remaining count when the row is kept.
		JSONArray result = new JSONArray();
		try {
			// Considers every row of this goods for the user, including taken or inlaid ones.
			JSONArray bags = get("select count, id from bag where user_id="+user_id+" and goods_id='"+escapeSql(goods_code)+"'");
			// Walks from the last row backwards. A row whose count fits is deleted and subtracted;
			// the first larger row is decremented and the loop stops. Example: rows 3 and 4 with
			// goods_count 5 delete the 4, then leave the 3 at 2. Any amount beyond the total is
			// ignored.
			for (int i = bags.size() - 1; i > -1; i--) {
				System.out.println(bags.getJSONObject(i));
				int id = bags.getJSONObject(i).getInt("id");
				int count = bags.getJSONObject(i).getInt("count");
				if (count <= goods_count) {
					set("delete from bag where id=" + id);
					goods_count -= count;
					JSONObject obj = new JSONObject();
					obj.put("id", id);
					obj.put("isDelete", true);
					result.add(obj);
				} else {
					set("update bag set count=count-" + goods_count + " where id=" + id);
					JSONObject obj = new JSONObject();
					obj.put("id", id);
					obj.put("isDelete", false);
					obj.put("count", count - goods_count);
					result.add(obj);

					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Request(value="buyItem")
	public void buyItem(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			String goods_code = o.getString("goods_code");
			int goods_count = o.getInt("goods_count");
			int money = o.getInt("money");
			int type = o.getInt("type");
			String equipType = o.getString("equipType");
			JSONArray arr = new JSONArray();
			boolean f;
			// The WHERE clause only matches when the balance covers the price, so call returns 1
			// only then. A negative money is rejected before any SQL by the short-circuit. Any
			// type other than MCOIN charges hcoin.
			if(type==Constant.MCOIN){
				f = money>=0 && Integer.valueOf(1).equals(call("update user set mcoin=mcoin-? where id=? and mcoin>=?", money, getUser_id(r), money));
			}else{
				f = money>=0 && Integer.valueOf(1).equals(call("update user set hcoin=hcoin-? where id=? and hcoin>=?", money, getUser_id(r), money));
			}
			// Items are granted only after the charge succeeded; otherwise bag_id stays -1.
			int bag_id = f ? insertOrUpdateEquip(goods_code, getUser_id(r), goods_count, equipType) : -1;
			// Lists every bag row of this goods for the caller, which the success reply returns as
			// datas.
			JSONArray arr2 = get("select * from bag where goods_id='"+escapeSql(goods_code)+"' and user_id="+getUser_id(r));
			for(int i=0;i<arr2.size();i++){
			  arr.add(arr2.getJSONObject(i));
			}
			JSONObject obj = new JSONObject();
			if(bag_id!=-1&&f){
				obj.put("mess", 0);
				obj.put("datas", arr);
			}else{
				obj.put("mess", 1);
			}
			r.response("buyItem", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 完成所有用户属性批量修改，也可以只更新用户属性
	 * @param user 更新的用户数据
	 * @param user_id 需要更新的用户id
	 * @return 更新成功或失败
	 */
	public boolean update_user(JSONObject user, int user_id){
		// Builds one UPDATE from keys such as nickname=t. Example: nickname=t:"Bob" and
		// mcoin=da:-30 give update user set `nickname`= 'Bob', `mcoin`= `mcoin`+ -30 where id= 7.
		// Column order follows key iteration.
		boolean f;
		Iterator<?> keys = user.keys();
		String update_item;
		Matcher matcher;
		
		StringBuffer usql_sb = new StringBuffer("update " + USER_TN + " set");
		try {
			while(keys.hasNext()){//修改数据
				update_item = keys.next().toString();
				// Keys without '=' are skipped silently; modify relies on this when passing its
				// whole data object.
				if((matcher = prop_p.matcher(update_item)).find()){
					// Any matched key outside the whitelist aborts the whole update with false
					// before any SQL runs.
					if(!user_column_p.matcher(matcher.group(0)).matches()){
						return false;
					}
					String column = quoteColumn(matcher.group(2));
					if(DIGITAL_SUFFIX.equals(matcher.group(3))){
						//如果是一个数字，则不需要加单引号
						String number = numericValue(user.get(update_item));
						if(number == null){
							return false;
						}
						usql_sb.append(SPACE).append(column).append('=').append(SPACE).append(number).append(COMMA);
					} else if(TEXT_SUFFIX.equals(matcher.group(3))) {
						//如果是一个字符串，则需要加单引号
						usql_sb.append(SPACE).append(column).append('=').append(SPACE).append(QUOTE).append(escapeSql(String.valueOf(user.get(update_item)))).append(QUOTE).append(COMMA);
					} else if(DIGITALU_SUFFIX.equals(matcher.group(3))) {
						//如果是一个变量数字，则在原值上加上该数字
						String number = numericValue(user.get(update_item));
						// A da value must be zero or negative, so the client can only lower or
						// keep a balance, never raise it.
						if(number == null || new BigDecimal(number).signum() > 0){//金币只能减，不能由客户端加
							return false;
						}
						usql_sb.append(SPACE).append(column).append('=').append(SPACE).append(column).append(ADD).append(SPACE).append(number).append(COMMA);
					}
				}
			}
		} catch (JSONException e) {
			// A JSON failure ends the loop, but the columns already collected are still written.
			e.printStackTrace();
		}
		
		// With no column appended the buffer still ends in set, so an empty object reports success
		// without SQL.
		if(usql_sb.charAt(usql_sb.length() - 1) != COMMA){
			return true;//没有要修改的属性
		}
		// Replaces the trailing comma with a space so the WHERE clause can follow directly.
		usql_sb.setCharAt(usql_sb.length() - 1, SPACE);//把最后一个逗号清除
		usql_sb.append("where id= "+user_id);
		f = set(usql_sb.toString());
		return f;
	}
	
	@Request(value="synthesize_update")
	public void synthesize_update(@HReq HRequset r, @SrcParam JSONObject data){
		try {
			// The serial number is echoed back so the client can match the reply to its request.
			int serial_number = data.getInt(SERIAL_NUMBER);
			JSONObject d_callback;
			boolean user_b = true;
			// Each of the user, bag and menu sections is optional; an absent or null section
			// counts as success.
			if(data.has(USER_TN) && !data.isNull(USER_TN)){
				JSONObject user = data.getJSONObject(USER_TN);
				user_b = update_user(user, getUser_id(r));
			}
			
			JSONArray bag_a = null;
			JSONObject bag;
			if(data.has(BAG_TN) && !data.isNull(BAG_TN)){
				bag_a = new JSONArray();
				bag = data.getJSONObject(BAG_TN);
				
				Iterator<?> keys = bag.keys();
				String update_item;
				while(keys.hasNext()){//修改数据
					update_item = keys.next().toString();
					// Values are negated: a key of goods code with value -3 removes 3 through
					// deleteOrUpdateEquip. Each key adds one result array.
					bag_a.add(deleteOrUpdateEquip(update_item, getUser_id(r), -bag.getInt(update_item)));
				}
			}
			
			JSONArray unlocked_menus = null, my_menu;
			boolean menu_b = true;
			if(data.has(MENU_TN) && !data.isNull(MENU_TN)){
				my_menu = data.getJSONArray(MENU_TN);
				// New recipes are inserted with proficient -1. The select picks exactly those, and
				// the following update sets them to 70 so a later call does not return them again.
				insert_ment(my_menu, getUser_id(r));
				
				//返回最新插入的菜谱
				unlocked_menus = get("select * from mycaipu where proficient< 0 and user_id= ?", getUser_id(r));
				
				// Only an Integer result from call is treated as success.
				menu_b = call("update mycaipu set proficient= 70 where proficient < 0 and user_id= ?", getUser_id(r)) instanceof Integer;
			}
			JSONObject obj = new JSONObject();
			
			//如果请求失败，则返回失败标志
			if( !(user_b  &&
				 (bag_a == null || !bag_a.isEmpty()) &&
				 (unlocked_menus == null || !unlocked_menus.isEmpty()) &&
				 menu_b)) {
				obj.put("code", 1); 
				d_callback = new JSONObject();
				d_callback.put(SERIAL_NUMBER, serial_number);
				obj.put("data", d_callback);
			} else {
				obj.put("code", 0);
				d_callback = new JSONObject();
				
				d_callback.put("info", "数据更新成功！");
				d_callback.put(SERIAL_NUMBER, serial_number);
				d_callback.put(USER_TN, user_b);
				d_callback.put(BAG_TN, bag_a);
				d_callback.put(MENU_TN, unlocked_menus);
				
				obj.put("data", d_callback);
			}
	
			r.response("synthesize_update", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request(value="modify")
	public void modify(@HReq HRequset r, @SrcParam JSONObject data) {
		try {
			int nickNameCount = 0, loginNameCount = 0;
			// The keys use the same column=suffix form as update_user, so data can be passed to it
			// unchanged.
			if(data.has("nickname=t") && !data.isNull("nickname=t")) {
				String nickname = QUOTE + escapeSql(data.getString("nickname=t")) + QUOTE;
				
				nickNameCount = getCount("select count(*) rowCount from user where nickname= "+ nickname);
			}

			if(data.has("loginname=t") && !data.isNull("loginname=t")) {
				String user_loginname = QUOTE + escapeSql(data.getString("loginname=t")) + QUOTE;
				
				loginNameCount = getCount("select count(*) rowCount from user where loginname= "+user_loginname);
			}
			
			JSONObject obj = new JSONObject();
			JSONObject d_callback = new JSONObject();
			// Short-circuit: update_user runs only when neither name is already taken.
			if(loginNameCount != 0 || nickNameCount != 0 || !update_user(data, getUser_id(r))) {
				obj.put("code", 1); 
				// Names each taken value before the shared suffix. When only update_user failed,
				// the text is the processing-error phrase followed by the same suffix.
				d_callback.put("info", 
						(loginNameCount > 0 ? "登录名 "+data.getString("loginname=t")+(nickNameCount>0 ? " ，" : " ") : "") +
						(nickNameCount > 0 ? "昵称"+data.getString("nickname=t") :
							loginNameCount == 0 ? ("后台处理异常！") : ("")) + "已存在!");
				
				obj.put("data", d_callback);
			} else {
				obj.put("code", 0);

				d_callback.put("info", "信息修改成功!");
				obj.put("data", d_callback);
			}
			r.response("modify", obj);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void insert_ment(JSONArray my_menu, int user_id) {
		try {
			// Only element 1 of the array is read, as a comma-separated list of recipe codes.
			String[] caipuArray = my_menu.getString(1).split(",");
			
			for(String caipu : caipuArray) {
				String safeCaipu = escapeSql(caipu);
				// Inserts only codes the user does not own yet. The -1 proficiency marks them as
				// new for synthesize_update.
				if(getCount("select count(*) rowCount from mycaipu where user_id= " + user_id +" and caipu_id='" + safeCaipu + "'")==0){
					set("INSERT INTO mycaipu VALUES (NULL, " +user_id+ ", '"+safeCaipu+"', -1)");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Request(value="call_test")
	public void call_test(@HReq HRequset r,@SrcParam int data){
		JSONObject obj = new JSONObject();
		try {
			// Calls the insert_ment_p procedure with data and a fixed code list, and answers under
			// the modify name.
			obj.put("result", call(CALL_INSERT_MENT_P, data,"cb14, cb15, cb16, cb17, cb18, cb19, "));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		r.response("modify", obj);
	}
	
	@Request(value="cutHcoin")
	public void cutMoney(@HReq HRequset r,@SrcParam int money){
		boolean f = false;
		// The outcome of Tools.modifyMoney with HCOIN is forwarded as the reply.
		if(Tools.modifyMoney(Constant.HCOIN, money, getUser_id(r))){
			f = true;
		}
		
		r.response("cutHcoin",f);
	}
	
	@Request(value="getBaoshi")
	public void getBaoshi(@HReq HRequset r,@SrcParam JSONObject obj){
		try {
			JSONArray arr = new JSONArray();
			int index = obj.getInt("index");
			//更新通关信息
			set("update tongjiling set count"+index+"=count"+index+"-1 where user_id="+getUser_id(r));
			//插入宝石
			JSONObject o = obj.getJSONObject("object");
			insertOrUpdateEquip(o.getString("goods_code"),getUser_id(r),o.getInt("goods_count"), "baoshi");
			JSONArray arr2 = get("select * from bag where goods_code='"+escapeSql(o.getString("goods_code"))+"' and user_id="+getUser_id(r)+" and isTake=0 and xiangqian_id=0");
			for(int i=0;i<arr2.size();i++){
			  arr.add(arr2.getJSONObject(i));
			}
			// Deducts POWER by 5 after the gem is granted; the outcome does not affect the reply.
			Tools.modifyMoney(Constant.POWER, -5, getUser_id(r));
			r.response("getBaoshi", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request(value="getBag")
	public void getBag(@HReq HRequset r){
		//获取背包信息
		JSONArray userbag = get("select * from bag where user_id="+getUser_id(r)+" and isTake=0 and type!='qiangxie' and xiangqian_id=0");
		
		r.response("getBag", userbag);
	}
	
	@Request(value="deleteBag")
	public void deleteBag(@HReq HRequset r,@Param("bag_id")int bag_id,@Param("isDelete")boolean isDelete){
		boolean f = false;
		if(isDelete){
			// Deletes the row together with anything inlaid on it, limited to the caller's rows.
			// Success needs at least one deleted row.
			Object count = call("delete from bag where (id=? or xiangqian_id=?) and user_id=?", bag_id, bag_id, getUser_id(r));
			f = count instanceof Integer && (Integer) count > 0;
		}else{
			// Otherwise consumes one unit; exactly one row of the caller must match.
			f = Integer.valueOf(1).equals(call("update bag set count=count-1 where id=? and user_id=?", bag_id, getUser_id(r)));
		}
		try {
			if(f){
				r.response("deleteBag", new JSONObject().put("mess", 0));
			}else{
				r.response("deleteBag",new JSONObject().put("mess", 1));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request(value="useEquip")
	public void useEquip(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			String goods_code = o.getString("goods_code");
			boolean isDelete = o.getBoolean("isDelete");
			int bag_id = o.getInt("bag_id");
			
			boolean f = false;
			if(isDelete){
				f = Integer.valueOf(1).equals(call("delete from bag where id=? and user_id=?", bag_id, getUser_id(r)));
			}else{
				f = Integer.valueOf(1).equals(call("update bag set count=count-1 where id=? and user_id=?", bag_id, getUser_id(r)));
			}
			boolean f2 = false;
			// Only tili grants power. For any other goods f2 stays false, so the reply is 1 even
			// though the item was consumed.
			if(f && goods_code.equals("tili")){
				//增加体力，最多200
				boolean f3 = set("update user set power=200 where id="+getUser_id(r)+" and power>150");
			    // set is evaluated before f3, so both updates always run.
			    f2 = set("update user set power=power+50 where id="+getUser_id(r)+" and power<=150") || f3;
			}
			if(f&&f2){
				r.response("useEquip", 0);
			}else{
				r.response("useEquip", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request(value="zhuangbei")
	public void zhuangbei(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			//装备id
			int zhuangbei_id = o.getInt("zhuangbei_id");
			//被替换装备id
			int tihuan_id = o.getInt("tihuan_id");
			//将新装备挂上
			boolean f1 = set("update bag set isTake=1 where id="+zhuangbei_id);
			//挂上新装备上镶嵌的物品
			set("update bag set isTake=1 where xiangqian_id="+zhuangbei_id);
			
			//将老装备脱下
			boolean f2 = false;
			// A tihuan_id of 0 means nothing is being replaced.
			if(tihuan_id==0){
				f2 = true;
			}else{
				f2 = set("update bag set isTake=0 where id="+tihuan_id);
				//脱下镶嵌的物品
				set("update bag set isTake=0 where xiangqian_id="+tihuan_id);
			}
			if(f1&&f2){
				r.response("zhuangbei", 0);
			}else{
				r.response("zhuangbei", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Request(value="qianghua")
	public void qianghua(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			//元数据id
			int bag_id = o.getInt("bag_id");
			String type = o.getString("type");
			if(type.equals("equip")){
				// The charge applies only when mcoin covers it; its outcome does not affect the
				// level step or reply.
				int mcoin = o.getInt("mcoin");
				set("update user set mcoin=mcoin-"+mcoin+" where id="+getUser_id(r)+" and mcoin>="+mcoin);
			}else if(type.equals("baoshi")){
				//材料
				JSONArray arr1 = o.getJSONArray("baoshiArray");
				// Each material entry is either deleted or reduced by its count, limited to the
				// caller's rows.
				for(int i=0;i<arr1.size();i++){
					JSONObject o1 = arr1.getJSONObject(i);
					if(o1.getBoolean("isDelete")){
						call("delete from bag where id=? and user_id=?", o1.getInt("bag_id"), getUser_id(r));
					}else{
						int count = o1.getInt("count");
						call("update bag set count=count-? where id=? and user_id=?", count, o1.getInt("bag_id"), getUser_id(r));
					}
				}
				
			}else if(type.equals("qiangxie")){
			}
			boolean f = false;
			if(type.equals("equip")){
			  // The WHERE caps equip at 40 and everything else at 12; at the cap no row matches.
			  f = set("update bag set goods_lev=goods_lev+1 where id="+bag_id+" and goods_lev<40");
			}else{
			  f = set("update bag set goods_lev=goods_lev+1 where id="+bag_id+" and goods_lev<12");
			}
			if(f){
				r.response("qianghua", 0);
			}else{
				r.response("qianghua", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Request(value="xiangqian")
	public void xiangqian(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			//元数据id
			int xiangqian_id = o.getInt("xiangqian_id");
			//宝石id
			int baoshi_id = o.getInt("baoshi_id");
			JSONObject bagobj = get("select * from bag where id="+baoshi_id).getJSONObject(0);
			JSONObject sendObj = new JSONObject();
			boolean f;
			// A stack of more than one gives up one unit as a new level-1 inlaid row. A single gem
			// row is moved onto the item as a whole.
			if(bagobj.getInt("count")>1){
				f = set("update bag set count=count-1 where id="+baoshi_id);
				int insert = insert("insert into bag (goods_code,goods_lev,user_id,isTake,xiangqian_id,count,type) VALUES ('"+bagobj.getString("goods_code")+"',1,"+getUser_id(r)+",1,"+xiangqian_id+",1,'baoshi')");
				// The new inlaid row is returned under baoshi.
				sendObj.put("baoshi", get("select * from bag where id="+insert).getJSONObject(0));
			}else{
				f = set("update bag set isTake=1,xiangqian_id="+xiangqian_id+" where id="+baoshi_id);
			}
			if(f){
				sendObj.put("info",0);
			}else{
				sendObj.put("info", 1);
			}
			r.response("xiangqian", sendObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Request(value="changeCity")
	public void changeCity(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			int city = o.getInt("city");
			boolean f = set("update user set city="+city+" where id="+getUser_id(r));
			if(f){
				r.response("changeCity", 0);
			}else{
				r.response("changeCity", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Request(value="money")
	public void money(@HReq HRequset r,@SrcParam JSONObject o){
		int user_id = getUser_id(r);
		boolean f = addMoney(user_id,o);
		r.response("money", f);
	}
	
	/**
	 * Static so it can be used without an instance. MCOIN and HCOIN add money; any other type
	 * returns false.
	 */
	public static boolean addMoney(int user_id,JSONObject o){
		boolean f = false;
		try {
			int type = o.getInt("type");
			int money = o.getInt("money");
			if(type==Constant.MCOIN){
				//加金币
				f = set("update user set mcoin=mcoin+"+money+" where id="+user_id);
			}else if(type==Constant.HCOIN){
				//加钻石
				f = set("update user set hcoin=hcoin+"+money+" where id="+user_id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return f;
	}
	
	/**
	 * 充值成功：按商城条目给玩家加钻石
	 */
	@Request(value="onBuySuccess")
	public void onBuySuccess(@HReq HRequset r,@Param("goodsid") String goodsid){
		// Matches shop entries whose id, minus its first two characters, equals goodsid. Each
		// match credits hcoin, and no reply is sent.
		for(Shop shop : Singleton.getIntance().getShopList()){
			if(shop.getId().substring(2).equals(goodsid)){
				call("update user set hcoin=hcoin+? where id=?", shop.getHcoin(), getUser_id(r));
			}
		}
	}
	
	@Request(value="setMissionStatus")
	public void setMissionStatus(@HReq HRequset r,@SrcParam JSONObject o){
		boolean f = set("update user set mission_status=1 where id="+getUser_id(r));
		if(f){
			r.response("setMissionStatus", 0);
		}else{
			r.response("setMissionStatus", 1);
		}
	}
	
	
	@Request(value="setMissionComplete")
	public void setMissionComplete(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			JSONObject sendJson = new JSONObject();
			boolean f = set("update user set mission_status=2 where id="+getUser_id(r));
			if(f){
				sendJson.put("info", 0);
			}else{
				sendJson.put("info", 1);
			}
			JSONArray sendArray = new JSONArray();
			// Mission 1 grants six equip items, and missions 12 and 13 one gem each. goods is
			// added only when something was granted.
			if(o.getInt("mission_id")==1){
				int a = insertOrUpdateEquip("yifu", getUser_id(r), 1, "equip");
				sendArray.add(get("select * from bag where id="+a).getJSONObject(0));
				int b = insertOrUpdateEquip("kuzi", getUser_id(r), 1, "equip");
				sendArray.add(get("select * from bag where id="+b).getJSONObject(0));
				int c = insertOrUpdateEquip("xiezi", getUser_id(r), 1, "equip");
				sendArray.add(get("select * from bag where id="+c).getJSONObject(0));
				int d = insertOrUpdateEquip("toukui", getUser_id(r), 1, "equip");
				sendArray.add(get("select * from bag where id="+d).getJSONObject(0));
				int e = insertOrUpdateEquip("yaodai", getUser_id(r), 1, "equip");
				sendArray.add(get("select * from bag where id="+e).getJSONObject(0));
				int f1 = insertOrUpdateEquip("shoutao", getUser_id(r), 1, "equip");
				sendArray.add(get("select * from bag where id="+f1).getJSONObject(0));
			}else if(o.getInt("mission_id")==12){
				int a = insertOrUpdateEquip("hongbaoshi", getUser_id(r), 1, "baoshi");
				sendArray.add(get("select * from bag where id="+a).getJSONObject(0));
			}else if(o.getInt("mission_id")==13){
				int a = insertOrUpdateEquip("lanbaoshi", getUser_id(r), 1, "baoshi");
				sendArray.add(get("select * from bag where id="+a).getJSONObject(0));
			}
			if(sendArray.size()>0){
			  sendJson.put("goods", sendArray);
			}
			r.response("setMissionComplete", sendJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request(value="setNextMission")
	public void setNextMission(@HReq HRequset r,@SrcParam JSONObject o){
		 try {
			 int mcoin = o.getInt("mcoin");
			 int exp = o.getInt("exp");
			 //奖励麦币
			 set("update user set mcoin=mcoin+"+mcoin+" where id="+getUser_id(r));
			 //奖励主角经验
			 updateUserLev(getUser_id(r),exp);
			 boolean f;
			 // Below 69 the mission id advances and status resets to 0; at 69 or above the user is
			 // pinned at 69 with status 3.
			 if(o.getInt("mission_id")<69){
		       f = set("update user set mission_id=mission_id+1,mission_status=0 where id="+getUser_id(r)+" and mission_id<95");
			 }else if(o.getInt("mission_id")==69){
				 f = set("update user set mission_id=69,mission_status=3 where id="+getUser_id(r));
			 }else{
				 f = set("update user set mission_id=69,mission_status=3 where id="+getUser_id(r));
			 }
		    if(f){
		    	r.response("setMissionStatus", 0);
		    }else{
		    	r.response("setMissionStatus", 1);
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request(value="getMissionReward")
	public void getMissionReward(@HReq HRequset r,@SrcParam JSONObject o){
		JSONArray array = get("select * from t_mission_reward where user_id="+getUser_id(r));
		r.response("getMissionReward", array);
	}
	
	@Request(value="lingQuMissionReward")
	public void lingQuMissionReward(@HReq HRequset r,@SrcParam JSONObject o){
		try {
			int mission_id = o.getInt("mission_id");
			JSONArray array = get("select * from t_mission_reward where user_id="+getUser_id(r)+" and mission_id="+mission_id);
			// No pending reward answers 1.
			if(array.size()==0){
				r.response("lingQuMissionReward", 1);
			}else{
				JSONObject missionObj = array.getJSONObject(0);
				updateUserLev(getUser_id(r),missionObj.getInt("mission_exp"));
				//更新所有在上阵的英雄
				JSONArray array1 = get("select id from t_hero where user_id="+getUser_id(r)+" and pos>0");
				boolean f1 = true;
				// f1 keeps only the last hero's outcome; with no heroes in position it stays true.
				for(int i=0;i<array1.size();i++){
					int hero_id = array1.getJSONObject(i).getInt("id");
					f1 = updateHeroLev(hero_id,missionObj.getInt("mission_exp"));
				}
				//把奖励的麦币放在用户麦币上，成功后再删除这个奖励
				if(set("update user set mcoin=mcoin+"+missionObj.getInt("mission_mcoin")+" where id="+getUser_id(r))
						&& set("delete from t_mission_reward where user_id="+getUser_id(r)+" and mission_id="+mission_id)
						&& f1){
					r.response("lingQuMissionReward", 0);
				}else{
					r.response("lingQuMissionReward", 1);
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean updateUserLev(int user_id,int exp){
		boolean f = false;
		try {
			JSONObject userObj = get("select user_lev,exp from user where id="+user_id).getJSONObject(0);
			//获得新的经验
			int newexp = exp+userObj.getInt("exp");
			//获得新的等级
			int newuserlev = userObj.getInt("user_lev");
			int tempexp = newexp;
			// The threshold for level L is (int)(1.1^(L-1)*1000). Example: level 1, exp 0, gain
			// 2200: 1000 gives level 2 with 1200, then 1100 gives level 3 with 100, and 1210
			// stops. tempexp subtracts the same threshold as newexp.
			while(tempexp>=(int)(Math.pow(1.1, newuserlev-1)*1000)){
				newexp = newexp-(int)(Math.pow(1.1, newuserlev-1)*1000);
				newuserlev++;
				tempexp = tempexp-(int)(Math.pow(1.1, newuserlev-2)*1000);
			}
			System.out.println("等级"+newuserlev);
			// The stored level is capped at 60, but exp keeps whatever the loop left.
			f = set("update user set user_lev="+(newuserlev>60?60:newuserlev)+",exp="+newexp+" where id="+user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return f;
	}
	
	/**
	 * 更新英雄等级
	 * @param hero_id
	 * @param exp
	 * @return boolean
	 */
	public boolean updateHeroLev(int hero_id,float exp){
		boolean f = false;
		try {
			//更新英雄等级
			JSONObject heroObj = get("select lev,exp from t_hero where id="+hero_id).getJSONObject(0);
			//英雄等级和经验
			float heroexp = exp+heroObj.getInt("exp")+(heroObj.getInt("lev")-1)*(heroObj.getInt("lev")-1)*100;
			// Level is floor(sqrt(total/100))+1. Example: level 3, exp 50, gain 500 give 400 + 550
			// = 950, which is level 4 with exp 50. Stored level is capped at 80.
			int newherolev = (int)Math.floor(Math.sqrt(heroexp/100))+1;
			int newheroexp = (int)heroexp-(newherolev-1)*(newherolev-1)*100;
			f = set("update t_hero set lev="+(newherolev>80?80:newherolev)+",exp="+newheroexp+" where id="+hero_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return f;
	}
	
	@Request(value="exchangeEquip")
	public void exchangeEquip(@HReq HRequset r,@SrcParam JSONObject object){
		try {
			//要被替换的装备
			int oldId = object.getInt("oldId");
			//被替换的英雄
			int oldHero_id = object.getInt("oldHero_id");
			//新的装备
			int newId = object.getInt("newId");
			
			// Detaches the old item from its hero and attaches the new one to oldHero_id.
			boolean f1 = set("update bag set hero_id=null where id="+oldId);
			boolean f2 = set("update bag set hero_id="+oldHero_id+" where id="+newId);
			if(f2&&f1){
				r.response("exchangeEquip", 0);
			}else{
				r.response("exchangeEquip", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除背包
	 * @param bag_id
	 */
	public boolean deleteBag(int bag_id){
		return set("delete from bag where id="+bag_id);
	}
	
	@Request(value="upEquipOrSkill")
	public void upEquipOrSkill(@HReq HRequset r,@SrcParam JSONObject object){
		try {
			//是否为装备
			boolean isEquip = object.getBoolean("isEquip");
			int id = object.getInt("id");
			String code = object.getString("code");
			int count = object.getInt("count");
			int mcoin = object.getInt("mcoin");
			
			// Charges mcoin, removes count units of the material through deleteOrUpdateEquip, then
			// raises the equip or skill level.
			boolean f1 = set("update user set mcoin=mcoin-"+mcoin+" where id="+getUser_id(r));
			JSONArray array = deleteOrUpdateEquip(code, getUser_id(r), count);
			boolean f2;
			if(isEquip){
			  f2 = set("update bag set goods_lev=goods_lev+1 where id="+id);
			}else{
			  f2 = set("update t_skill set skill_lev=skill_lev+1 where id="+id);
			}
			JSONObject sendJson = new JSONObject();
			if(f2&&f1){
				sendJson.put("info", 0);
				sendJson.put("array", array);
				r.response("upEquipOrSkill", sendJson);
			}else{
				sendJson.put("info", 1);
				r.response("upEquipOrSkill", sendJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request(value="jianTiLi")
	public void jianTiLi(@HReq HRequset r,@SrcParam JSONObject object){
		// Deducts 5 only when at least 5 remain.
		boolean f = set("update user set power=power-5 where id="+getUser_id(r)+" and power>=5");
		if(f){
			r.response("jianTiLi", 0);
		}else{
			r.response("jianTiLi", 1);
		}
	}
	
	@Request(value="fightOver")
	public void fightOver(@HReq HRequset r,@SrcParam JSONObject object){
		JSONObject sendObj = new JSONObject();
		try {
			//得到类型
			int type = object.getInt("type");
			boolean isSuccess = object.getBoolean("isSuccess");
			// The flags start true, so rewards that are skipped or zero do not fail the reply.
			boolean isSuccess1 = true;
			boolean isSuccess2 = true;
			boolean isSuccess5 = true;
			if(isSuccess){
				//主角加经验
				int exp = object.getInt("exp");
				//主角加麦币
				int mcoin = object.getInt("mcoin");
				if(mcoin!=0){
				  isSuccess1 = set("update user set mcoin=mcoin+"+mcoin+" where id="+getUser_id(r));
				}
				if(exp!=0){
                  isSuccess2 = updateUserLev(getUser_id(r),exp);
				}
			}
			// type 0 advances a stage, 1 spends a daily PK, 2 updates ranking, and 3 grants stage
			// gems.
			switch (type) {
			case 0:
				//闯关
				if(isSuccess){
					//当前关卡+1
					set("update user set progress=progress+1 where id="+getUser_id(r)+" and progress="+object.getInt("progress")+" and progress!=50");
					//水晶
					if(object.has("shuijing")){
					  int shuijing = object.getInt("shuijing");
					  if(shuijing!=0){
				        isSuccess1 = set("update user set shuijing=shuijing+"+shuijing+" where id="+getUser_id(r));
					  }
					}
				}
				//扣除体力
				if(object.has("saodang")){
				  set("update user set power=power-"+object.getInt("saodang")+" where id="+getUser_id(r)+" and power>=5");
				}
				break;
			case 1:
				//扣除每日PK次数
				if(isSuccess){
					int dailyPK = getUniqueResult("select * from user where id="+getUser_id(r)).getInt("dailyPK");
					if(dailyPK>0){
						set("update user set dailyPK=dailyPK-1 where id="+getUser_id(r));
					}
				}
				break;
			case 2:
				//更新排名
				int enemy_id = object.getInt("enemy_id");
				//对手原始排名
				int enemy_rank = getUniqueResult("select rank from rank where user_id=?", enemy_id).getInt("rank");
				//玩家原始排名
				int user_rank = getUniqueResult("select rank from rank where user_id=?", getUser_id(r)).getInt("rank");
				int rank = user_rank;
				if(isSuccess){
					if(enemy_rank < user_rank){
						// The IF gives whoever holds enemy_rank the caller's rank and the other
						// user enemy_rank, so they swap. Example: caller 10, enemy 4, a win gives
						// caller 4 and enemy 10.
						String sql = "update rank set rank=(if(rank='"+enemy_rank+"','"+user_rank+"','"+enemy_rank+"')) WHERE user_id='"+getUser_id(r)+"' or user_id='"+enemy_id+"'";
						set(sql);
						rank = enemy_rank;
					}
					String sql1 = "update rank set victory_count=victory_count+1,ls_count=ls_count+1 where user_id="+getUser_id(r);
					set(sql1);
					String sql2 = "update rank set fail_count=fail_count+1,ls_count=0 where user_id="+enemy_id;
					set(sql2);
					isSuccess5 = Tools.modifyMoney(Constant.REPUTATION, 50, getUser_id(r));
				}else{
					// On a loss the ranks swap when the caller holds the smaller number; the reply
					// then carries the caller's new rank.
					if(enemy_rank > user_rank){
						String sql3 = "update rank set rank=(if(rank='"+user_rank+"','"+enemy_rank+"','"+user_rank+"')) WHERE user_id='"+getUser_id(r)+"' or user_id='"+enemy_id+"'";
						set(sql3);
						rank = enemy_rank;
					}
					
					String sql4 = "update rank set victory_count=victory_count+1,ls_count=ls_count+1 where user_id="+enemy_id;
					String sql5 = "update rank set fail_count=fail_count+1,ls_count=0 where user_id="+getUser_id(r);
					// Runs both counter updates through batch.
					batch(new String[]{sql4,sql5});
				}
				sendObj.put("rank", rank);
				break;
			case 3:
				try {
					JSONArray arr = new JSONArray();
					int index = object.getJSONObject("baoshi").getInt("index");
					//更新通关信息
					String sql = "update tongjiling set count"+index+"=count"+index+"-1,tongguan"+index+"=1 where user_id="+getUser_id(r);
					set(sql);
					//插入或更新宝石数量
					JSONObject o = object.getJSONObject("baoshi").getJSONObject("object");
					insertOrUpdateEquip(o.getString("goods_code"),getUser_id(r),o.getInt("goods_count"), "baoshi");
					JSONArray arr2 = get("select * from bag where goods_code='"+escapeSql(o.getString("goods_code"))+"' and user_id="+getUser_id(r)+" and isTake=0 and xiangqian_id=0");
					for(int i=0;i<arr2.size();i++){
					  arr.add(arr2.getJSONObject(i));
					}
					sendObj.put("getBaoshi", arr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(isSuccess1&&isSuccess2&&isSuccess5){
				sendObj.put("info", 0);
			}else{
				sendObj.put("info", 1);
			}
			// The reply name is frightOver, not the request name, and the client listens for that.
			r.response("frightOver", sendObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Request(value="xiuGaiMima")
	public void xiuGaiMima(@HReq HRequset r,@SrcParam JSONObject obj){
		// Moves heroes at pos -1 to 0 and answers under addNieZheng.
		boolean f = set("update t_hero set pos=0 where user_id="+getUser_id(r)+" and pos=-1");
		if(f){
			r.response("addNieZheng", 0);
		}else{
			r.response("addNieZheng", 1);
		}
	}
	
	/**
	 * 获取用户其他信息信息
	 * @param r
	 */
	@Request("getOtherUserInfo")
	public void getOtherUserInfo(@HReq HRequset r){
		int user_id = getUser_id(r);
		
		try{
			JSONObject obj = new JSONObject();
			//获取该角色的所有背包中的物品
			JSONArray bagArray = get("select * from bag where user_id="+user_id);
			//获取用户所有菜谱
			JSONArray caipuArray = get("select * from mycaipu where user_id="+user_id);
			//获取用户在线时间
			JSONObject timeObject = getUniqueResult("select * from online where user_id="+user_id);
			//任务进度
			JSONObject missionprogress = getUniqueResult("select * from missionprogress where user_id="+user_id);
			//日常任务进度
			JSONObject daysObject = getUniqueResult("select * from daily where user_id="+user_id);
			//厨艺大赛
			JSONObject chuyiObject = getUniqueResult("select * from culinary where user_id="+user_id);
			//获取用户在线时间
			JSONObject onlineObject = getUniqueResult("select * from online where user_id="+user_id);
			obj.put("caipu", caipuArray);
			obj.put("userbag",bagArray);
			obj.put("duration", timeObject);
			obj.put("progress", missionprogress);
			obj.put("days", daysObject);
			obj.put("chuyi", chuyiObject);
			obj.put("online", onlineObject);
			r.response("getOtherUserInfo", obj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
