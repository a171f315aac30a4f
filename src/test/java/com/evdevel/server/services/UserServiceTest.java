/*
 * Covers the user requests: friends, search and messages; bag, equipment and gem handling; the
 * generic synthesize_update and modify edits; mission rewards with experience and level-ups; and
 * fights with arena ranks. Each test posts one request as player 1 and compares the reply with a
 * string built from the tables. The numbers assume player 1 starts with 100000 mcoin, 1000 hcoin,
 * power 100 and bag rows 1 to 3, where row 3 holds 5. Many checks pin that the server uses stored
 * values and fixed caps rather than what the client sends.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import org.callavia.GameClient;
import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class UserServiceTest extends GameTest {
	/**
	 * Casts the reply for requests that answer with one JSON object.
	 */
	static JSONObject o(String n, Object p) throws Exception {
		return (JSONObject) post(n, p);
	}

	/**
	 * Casts the reply for requests that answer with a list.
	 */
	static JSONArray a(String n, Object p) throws Exception {
		return (JSONArray) post(n, p);
	}

	/**
	 * Adds player 2, with loginname and nickname b and rank 2, for tests that need a second
	 * player.
	 */
	static void two() throws Exception {
		x("insert into user (id,loginname,nickname,profession) values (2,'b','b',1)");
		x("insert into rank set user_id=2,rank=2");
	}

	@Test
	void friend() throws Exception {
		two();
		// far (level 9) and near (level 6) get rank rows, and the friend row points from player 2
		// to player 1.
		x("insert into user (id,nickname,user_lev) values (3,'far',9),(4,'near',6)");
		x("insert into `rank` (user_id) values (3),(4)");
		x("insert into friend (my_id,your_id) values (2,1)");
		x("insert into message (send_to_id,send_from_id,content) values (1,2,'hi')");
		JSONObject o = o("friend", 0);
		assertEquals("b", o.getJSONArray("friend").getJSONObject(0).getString("nickname"));
		// far is left out of near, which lists near first and then b. b also appears as a friend
		// even though the row was written from player 2's side.
		assertEquals("[4, 2]", o.getJSONArray("near").stream().map(n -> ((JSONObject) n).optInt("id")).toList().toString());
		assertEquals("hi", o.getJSONArray("message").getJSONObject(0).getString("content"));
	}

	@Test
	void delfriend() throws Exception {
		x("insert into friend (my_id,your_id) values (2,1),(2,3)");
		// Removes the row pairing players 1 and 2 in either direction and keeps the row between 2
		// and 3.
		assertEquals(0, o("delfriend", 2).getInt("code"));
		assertEquals("3", q("select group_concat(your_id) from friend"));
	}

	@Test
	void addfriendRefusesAnExistingFriend() throws Exception {
		assertEquals(0, o("addfriend", 2).getInt("code"));
		// The second request is refused, so exactly one row remains.
		assertEquals(1, o("addfriend", 2).getInt("code"));
		assertEquals("1", q("select count(*) from friend where my_id=1 and your_id=2"));
	}

	@Test
	void search() throws Exception {
		two();
		assertEquals("b", a("search", "b").getJSONObject(0).getString("nickname"));
		// "player" would match player 1's own name, which search never returns.
		assertEquals(0, a("search", "player").size());
	}

	@Test
	void sendMessageIsStoredAndPushed() throws Exception {
		two();
		GameClient b = other(2);
		// The message is stored for player 2 and pushed to player 2's open client.
		assertEquals(true, post("sendMessage", json("send_to_id", 2, "content", "hi")));
		Thread.sleep(300);
		assertEquals(1, pushes.got.size());
		assertEquals("hi", ((JSONObject) pushes.got.get(0)).getString("content"));
		assertEquals("hi", q("select content from message where send_to_id=2 and send_from_id=1"));
		// The push follows only a successful store, so the pushes count stays at 1.
		assertEquals(false, post("sendMessage", json("send_to_id", 2, "content", "x".repeat(1001))));// too long to store
		Thread.sleep(300);
		assertEquals(1, pushes.got.size());
		b.close();
	}

	@Test
	void delMessage() throws Exception {
		x("insert into message (id,send_to_id) values (7,1),(8,1),(9,2)");
		// Message 7 is sent to player 1 and is removed.
		assertEquals(true, post("delMessage", 7));
		assertEquals(false, post("delMessage", 9));// another player's
		assertEquals("8,9", q("select group_concat(id) from message"));
	}

	@Test
	void clearMessage() throws Exception {
		x("insert into message (send_to_id) values (1),(2),(1)");
		// Only messages sent to player 1 are cleared, leaving the one for player 2.
		assertEquals(true, post("clearMessage", 0));
		assertEquals("2", q("select group_concat(send_to_id) from message"));
	}

	@Test
	void otherProperty() throws Exception {
		two();
		// Player 2 wears a level 3 equip and a level 1 gem set in 9, and carries an unworn
		// qiangxie.
		x("insert into bag (user_id,type,isTake,goods_lev,xiangqian_id) values (2,'equip',1,3,0),(2,'baoshi',1,1,9),(2,'qiangxie',0,1,0)");
		x("insert into t_skill (user_id) values (2)");
		JSONObject o = o("otherProperty", 2);
		assertEquals("160", o.getJSONObject("user").getString("zhanli"));// 100 lev + 4 worn levs*10 + 20 skill
		// Each list holds one entry; the unworn qiangxie appears under bag.
		assertEquals("1111", "" + o.getJSONArray("equips").size() + o.getJSONArray("baoshi").size() + o.getJSONArray("skills").size() + o.getJSONArray("bag").size());
	}

	@Test
	void buyItem() throws Exception {
		// Type 0 pays in mcoin (100000 to 99900). The row is stored with goods_id x2, goods_code
		// x2, type equip and count 2.
		JSONObject o = o("buyItem", json("goods_code", "x2", "goods_count", 2, "money", 100, "type", 0, "equipType", "equip"));
		assertEquals(0, o.getInt("mess"));
		assertEquals("2", o.getJSONArray("datas").getJSONObject(0).getString("count"));
		assertEquals("x2,equip,2,99900", q("select concat_ws(',',goods_code,type,bag.count,mcoin) from bag,user where goods_id='x2' and user.id=1"));
		assertEquals(1, o("buyItem", json("goods_code", "x3", "goods_count", 1, "money", 1001, "type", 1, "equipType", "")).getInt("mess"));// 1000 hcoin only
		// The refused purchase stores no x3 row and leaves hcoin at 1000.
		assertEquals("0,1000", q("select concat((select count(*) from bag where goods_id='x3'),',',hcoin) from user"));
	}

	@Test
	void bagPilesHoldAtMost900000() throws Exception {
		// 900000 fills exactly one pile.
		post("buyItem", json("goods_code", "x1", "goods_count", 900000, "money", 10, "type", 1, "equipType", ""));
		assertEquals("900000", q("select group_concat(count order by id) from bag where goods_id='x1'"));
		post("buyItem", json("goods_code", "x2", "goods_count", 10, "money", 10, "type", 1, "equipType", ""));
		// The 10 first tops up to 900000 and the rest fills further piles. The piles read 900000,
		// 900000 and 10, and the three buys at 10 hcoin leave 970.
		post("buyItem", json("goods_code", "x2", "goods_count", 1800000, "money", 10, "type", 1, "equipType", ""));
		assertEquals("900000,900000,10 970", q("select concat(group_concat(bag.count order by bag.id),' ',hcoin) from bag,user where goods_id='x2' and user.id=1"));
	}

	@Test
	void synthesizeUpdate() throws Exception {
		// Keys are "column=type". Here t stores a text and da adds a signed number, so mcoin and
		// hcoin drop by 5, and bag item01 drops by 2 (row 3 from 5 to 3). The reply echoes
		// serial_number, and the first menu entry returned is cb03.
		JSONObject o = o("synthesize_update", json("serial_number", 7, "user", json("nickname=t", "c", "mcoin=da", -5, "hcoin=da", -5), "bag", json("item01", -2), "menu", new JSONArray("[1,\"cb02,cb03\"]"))).getJSONObject("data");
		assertEquals("7 cb03", o.getInt("serial_number") + " " + o.getJSONArray("menu").getJSONObject(0).getString("caipu_id"));
		assertEquals("c,99995,995,3", q("select concat_ws(',',nickname,mcoin,hcoin,(select count from bag where id=3)) from user where id=1"));
		// Three mycaipu rows end at proficient 70.
		assertEquals("70,70,70", q("select group_concat(proficient) from mycaipu"));
		o("synthesize_update", json("serial_number", 8, "menu", new JSONArray("[2,\"cb04\"]")));// the player's own recipes, whatever id is sent
		assertEquals("1", q("select group_concat(distinct user_id) from mycaipu"));
	}

	@Test
	void synthesizeUpdateRefusesANonNumber() throws Exception {
		assertEquals(1, o("synthesize_update", json("serial_number", 1, "user", json("mcoin=da", "1,hcoin=0"))).getInt("code"));
		assertEquals(1, o("synthesize_update", json("serial_number", 1, "user", json("user_lev=d", 60))).getInt("code"));// not a column the client sets
		assertEquals(1, o("synthesize_update", json("serial_number", 1, "user", json("hcoin=da", 5))).getInt("code"));// coins are only spent
		// None of the refused edits changed mcoin, hcoin or user_lev.
		assertEquals("100000,1000,1", q("select concat_ws(',',mcoin,hcoin,user_lev) from user where id=1"));
	}

	@Test
	void modifyRefusesTakenNames() throws Exception {
		two();
		// c is free, so the nickname changes.
		assertEquals(0, o("modify", json("nickname=t", "c")).getInt("code"));
		// b is already player 2's nickname, so the whole request is refused and loginname z is not
		// applied.
		assertEquals(1, o("modify", json("nickname=t", "b", "loginname=t", "z")).getInt("code"));
		assertEquals(1, o("modify", json("loginname=t", "b")).getInt("code"));
		// loginname stays player1 and nickname keeps the accepted c.
		assertEquals("player1,c", q("select concat_ws(',',loginname,nickname) from user where id=1"));
	}

	@Test
	void callTest() throws Exception {
		assertTrue(o("call_test", 1).has("result"));
		// Marks player 1's recipes cb14 to cb19 with proficient -1.
		assertEquals("cb14,cb15,cb16,cb17,cb18,cb19", q("select group_concat(caipu_id order by id) from mycaipu where user_id=1 and proficient=-1"));
	}

	@Test
	void cutHcoin() throws Exception {
		// The value is a signed change, so -100 takes hcoin from 1000 to 900.
		assertEquals(true, post("cutHcoin", -100));
		assertEquals("900", q("select hcoin from user where id=1"));
	}

	@Test
	void getBaoshi() throws Exception {
		// Index 1 adds the 2 hongbaoshi to bag row 2 (3 to 5) and to count1. Power drops from 100
		// to 95.
		assertEquals("5", a("getBaoshi", json("index", 1, "object", json("goods_code", "hongbaoshi", "goods_count", 2))).getJSONObject(0).getString("count"));
		assertEquals("2,5,95", q("select concat_ws(',',count1,(select count from bag where id=2),power) from tongjiling,user where id=1"));
	}

	@Test
	void getBag() throws Exception {
		x("insert into bag (user_id,type) values (1,'qiangxie')");
		// Only rows 2 and 3 are listed; row 1 and the qiangxie row added here are not.
		assertEquals("[2, 3]", a("getBag", 0).stream().map(b -> ((JSONObject) b).optInt("id")).toList().toString());
	}

	@Test
	void deleteBag() throws Exception {
		x("update bag set xiangqian_id=1 where id=2");
		x("insert into bag (id,user_id,count) values (9,2,5)");
		// isDelete false takes one from row 3 (5 to 4). isDelete true removes row 1 and also row
		// 2, the gem set into it.
		assertEquals(0, o("deleteBag", json("bag_id", 3, "isDelete", false)).getInt("mess"));
		assertEquals(0, o("deleteBag", json("bag_id", 1, "isDelete", true)).getInt("mess"));
		assertEquals(1, o("deleteBag", json("bag_id", 9, "isDelete", false)).getInt("mess"));// another player's
		assertEquals(1, o("deleteBag", json("bag_id", 9, "isDelete", true)).getInt("mess"));
		assertEquals("3:4,9:5", q("select group_concat(id,':',count order by id) from bag"));
	}

	@Test
	void useEquip() throws Exception {
		// The tili item adds 50 power (100 to 150) and uses one of row 3 (5 to 4).
		assertEquals(0, post("useEquip", json("goods_code", "tili", "isDelete", false, "bag_id", 3)));
		assertEquals("150,4", q("select concat_ws(',',power,(select count from bag where id=3)) from user"));
		x("update user set power=180");
		assertEquals(0, post("useEquip", json("goods_code", "tili", "isDelete", true, "bag_id", 3)));
		// isDelete true removes row 3, so the subquery finds nothing.
		assertEquals("200,", q("select concat(power,',',ifnull((select count from bag where id=3),'')) from user"));// capped at 200
		x("insert into bag (id,user_id,count) values (9,2,5)");
		assertEquals(1, post("useEquip", json("goods_code", "tili", "isDelete", true, "bag_id", 9)));// another player's
		assertEquals("200,5", q("select concat(power,',',(select count from bag where id=9)) from user"));
	}

	@Test
	void zhuangbei() throws Exception {
		x("update bag set xiangqian_id=3 where id=2");
		// Row 3 is put on and row 1 taken off. Row 2, set into row 3, is also worn.
		assertEquals(0, post("zhuangbei", json("zhuangbei_id", 3, "tihuan_id", 1)));
		assertEquals("0,1,1", q("select group_concat(isTake order by id) from bag"));
	}

	@Test
	void qianghua() throws Exception {
		// The equip costs 100 mcoin and raises row 1 to level 2. The gem raises row 2 to level 2
		// by using 2 from row 3 (5 to 3), which gives "2:1,2:3,1:3".
		assertEquals(0, post("qianghua", json("bag_id", 1, "type", "equip", "mcoin", 100)));
		assertEquals(0, post("qianghua", json("bag_id", 2, "type", "baoshi", "baoshiArray", new JSONArray("[{\"bag_id\":3,\"isDelete\":false,\"count\":2}]"))));
		assertEquals("99900 2:1,2:3,1:3", q("select concat(mcoin,' ',group_concat(goods_lev,':',bag.count order by bag.id)) from user,bag"));
	}

	@Test
	void xiangqian() throws Exception {
		// One hongbaoshi is split off into a new row of 1 set into equip 1 and worn. Row 2 keeps
		// the other 2, unset.
		JSONObject o = o("xiangqian", json("xiangqian_id", 1, "baoshi_id", 2));
		assertEquals("0 1", o.getInt("info") + " " + o.getJSONObject("baoshi").getString("xiangqian_id"));
		assertEquals("2:0:0,1:1:1", q("select group_concat(count,':',xiangqian_id,':',isTake order by id) from bag where goods_code='hongbaoshi'"));
	}

	@Test
	void changeCity() throws Exception {
		assertEquals(0, post("changeCity", json("city", 3)));
		assertEquals("3", q("select city from user where id=1"));
	}

	@Test
	void money() throws Exception {
		// Type 0 adds to mcoin and type 1 to hcoin.
		assertEquals(true, post("money", json("type", 0, "money", 50)));
		assertEquals(true, post("money", json("type", 1, "money", 5)));
		assertEquals("100050,1005", q("select concat_ws(',',mcoin,hcoin) from user where id=1"));
	}

	@Test
	void setMissionStatus() throws Exception {
		assertEquals(0, post("setMissionStatus", json()));
		assertEquals("1", q("select mission_status from user where id=1"));
	}

	@Test
	void setMissionCompleteGivesGifts() throws Exception {
		JSONArray goods = o("setMissionComplete", json("mission_id", 1)).getJSONArray("goods");
		assertEquals("6 yifu 0", goods.size() + " " + goods.getJSONObject(0).getString("goods_code") + " " + goods.getJSONObject(0).getString("isTake"));// hero 1's worn yifu is not topped up
		// Mission 12 gives a first item with count 4.
		assertEquals("4", o("setMissionComplete", json("mission_id", 12)).getJSONArray("goods").getJSONObject(0).getString("count"));
		assertEquals("lanbaoshi", o("setMissionComplete", json("mission_id", 13)).getJSONArray("goods").getJSONObject(0).getString("goods_code"));
		// The gifts leave player 1 with 10 bag rows and mission_status 2.
		assertEquals("10,2", q("select concat((select count(*) from bag where user_id=1),',',mission_status) from user"));
	}

	@Test
	void setNextMission() throws Exception {
		// Level 1 to 2 uses all 1000 exp, so exp ends at 0. mission_id moves to 2 and
		// mission_status resets to 0.
		assertEquals(0, post("setNextMission", json("mcoin", 100, "exp", 1000, "mission_id", 1)));
		assertEquals("100100,2,0,2,0", q("select concat_ws(',',mcoin,user_lev,exp,mission_id,mission_status) from user"));// 1000 exp: level 1 -> 2
	}

	@Test
	void getMissionReward() throws Exception {
		assertEquals("200", a("getMissionReward", json()).getJSONObject(0).getString("mission_mcoin"));
	}

	@Test
	void lingQuMissionReward() throws Exception {
		x("insert into t_hero (id,user_id) values (2,1)");
		// Pays 200 mcoin and 100 exp, and player 1 stays at level 1. Hero 1 reaches level 2 with
		// exp 0, while hero 2 seeded here stays at level 1. The repeated claim is refused.
		assertEquals(0, post("lingQuMissionReward", json("mission_id", 1)));
		assertEquals(1, post("lingQuMissionReward", json("mission_id", 1)));
		assertEquals("100200,1,100 2,0 1,0", q("select concat_ws(',',mcoin,user_lev,exp) from user") + " " + q("select group_concat(lev,',',exp order by id separator ' ') from t_hero"));
	}

	@Test
	void levelUpOverSeveralLevels() throws Exception {
		x("update t_mission_reward set mission_exp=2100");
		post("lingQuMissionReward", json("mission_id", 1));
		assertEquals("3,0 5,500", q("select concat(user_lev,',',u.exp,' ',h.lev,',',h.exp) from user u,t_hero h"));// 1000+1100 exp; hero 2100=4*4*100+500
	}

	@Test
	void exchangeEquip() throws Exception {
		// Hero 1's equip moves from row 1 to row 3, which is then the only row with a hero.
		assertEquals(0, post("exchangeEquip", json("oldId", 1, "oldHero_id", 1, "newId", 3)));
		assertEquals("3", q("select group_concat(id) from bag where hero_id is not null"));
	}

	@Test
	void upEquipOrSkill() throws Exception {
		// Raising equip 1 uses 2 item01 from row 3 (5 to 3) and 100 mcoin.
		JSONObject o = o("upEquipOrSkill", json("isEquip", true, "id", 1, "code", "item01", "count", 2, "mcoin", 100));
		assertEquals("0 3", o.getInt("info") + " " + o.getJSONArray("array").getJSONObject(0).getInt("count"));
		// The skill upgrade uses the remaining 3, which removes row 3, and costs another 100. The
		// totals read mcoin 99800, equip level 2 and skill level 2.
		assertEquals(0, o("upEquipOrSkill", json("isEquip", false, "id", 1, "code", "item01", "count", 3, "mcoin", 100)).getInt("info"));
		assertEquals("99800,2,2,", q("select concat(mcoin,',',(select goods_lev from bag where id=1),',',skill_lev,',',ifnull((select count from bag where id=3),'')) from user,t_skill"));
	}

	@Test
	void jianTiLi() throws Exception {
		// Takes 5 from power, which starts at 100.
		assertEquals(0, post("jianTiLi", json()));
		assertEquals("95", q("select power from user"));
	}

	@Test
	void fightOver() throws Exception {
		assertEquals(0, o("fightOver", json("type", 0, "isSuccess", true, "exp", 10, "mcoin", 10, "progress", 1, "shuijing", 5, "saodang", 5)).getInt("info"));
		assertEquals(0, o("fightOver", json("type", 1, "isSuccess", true, "exp", 0, "mcoin", 0)).getInt("info"));
		// A type 3 loss still grants the 2 lanbaoshi, which go to count2 because index is 2. The
		// first win paid 10 mcoin, 10 exp and 5 shuijing.
		JSONObject o = o("fightOver", json("type", 3, "isSuccess", false, "baoshi", json("index", 2, "object", json("goods_code", "lanbaoshi", "goods_count", 2))));
		assertEquals("2", o.getJSONArray("getBaoshi").getJSONObject(0).getString("count"));
		assertEquals("100010,10,2,1005,95,4,2,1", q("select concat_ws(',',mcoin,exp,progress,shuijing,power,dailyPK,count2,tongguan2) from user,tongjiling"));
	}

	@Test
	void arenaWinSwapsWithABetterRankAndLossSwapsBack() throws Exception {
		two();
		x("update rank set rank=3 where user_id=1");
		// Player 1 at rank 3 beats player 2 at rank 2, so they swap, and reputation rises by 50
		// (100 to 150).
		assertEquals(2, o("fightOver", json("type", 2, "isSuccess", true, "exp", 0, "mcoin", 0, "enemy_id", 2, "enemy_rank", 2, "user_rank", 3)).getInt("rank"));
		assertEquals("2,3 150", q("select concat(group_concat(rank order by user_id),' ',reputation) from rank,user where user.id=1"));
		// Losing to the player now below swaps the ranks back.
		assertEquals(3, o("fightOver", json("type", 2, "isSuccess", false, "enemy_id", 2, "enemy_rank", 3, "user_rank", 2)).getInt("rank"));
		assertEquals("3,2", q("select group_concat(rank order by user_id) from rank"));
		assertEquals(2, o("fightOver", json("type", 2, "isSuccess", true, "exp", 0, "mcoin", 0, "enemy_id", 2, "enemy_rank", 1, "user_rank", 3)).getInt("rank"));// ranks as stored, not as sent
		assertEquals("2,3", q("select group_concat(rank order by user_id) from rank"));
	}

	@Test
	void xiuGaiMima() throws Exception {
		x("update t_hero set pos=-1");
		assertEquals(0, post("xiuGaiMima", json()));
		// Resets the hero's pos from -1 to 0.
		assertEquals("0", q("select pos from t_hero"));
	}

	@Test
	void getOtherUserInfo() throws Exception {
		JSONObject o = o("getOtherUserInfo", 0);
		// With 0, the reply holds player 1's own data: 2 recipes, 3 bag rows and the online row of
		// user 1.
		assertEquals("2 3 1", o.getJSONArray("caipu").size() + " " + o.getJSONArray("userbag").size() + " " + o.getJSONObject("online").getString("user_id"));
	}
}
