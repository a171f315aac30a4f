/*
 * Posts DaTang requests, then checks both the reply and the stored user, bag, datang and mycaipu
 * rows. The cases cover rejected prices, ids that contain quotes, and level boundaries.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class DaTangServiceTest extends GameTest {
	static final String G = "select guke_info from datang";

	@Test
	void kaizhang() throws Exception {
		// Each id_n entry is stored as id&number&0&n, and the reply embeds the stored string; an
		// id that contains a quote is kept as written.
		String s = post("kaizhang", "gk04_1,gk05_2").toString(), g = q(G);
		assertTrue(g.matches("gk04&\\d+&0&1,gk05&\\d+&0&2"));
		assertTrue(s.contains(g) && s.contains("\"code\":0"));
		assertTrue(post("kaizhang", "g'k_1").toString().contains("g'k&"));
	}

	@Test
	void aKeyToBuy() throws Exception {
		assertEquals(4, ((JSONArray) post("a_key_to_buy", json("id", "item01,sc01", "price", 50))).size());
		// A price of 50 takes mcoin to 99950, raises item01 in row 3 to 6 and adds one sc01.
		assertEquals("99950,6,1", q("select concat_ws(',',mcoin,b.count,c.count) from user,bag b,bag c where b.id=3 and c.goods_id='sc01'"));
		// A negative price changes nothing, while a zero price still adds one s'c row.
		post("a_key_to_buy", json("id", "item01,s'c", "price", -50));
		assertEquals("99950,6,0", q("select concat_ws(',',mcoin,bag.count,(select count(*) from bag where goods_id like 's%c')) from user,bag where bag.id=3"));
		post("a_key_to_buy", json("id", "s'c", "price", 0));
		assertEquals("1", q("select count from bag where goods_id='s''c'"));
	}

	@Test
	void pengrenPast53UnlocksCb03() throws Exception {
		JSONObject o = (JSONObject) post("pengren", json("id", "cb01", "exp", 60, "cailiao", "item01", "isSuccess", true));
		assertEquals("cb03", o.getString("newCaipu"));
		// A successful cook leaves chuyi 60 and lev 3, uses one item01 and adds one cb01.
		assertEquals("60,3,4,1", q("select concat_ws(',',chuyi,lev,b.count,c.count) from user,bag b,bag c where b.id=3 and c.goods_id='cb01'"));
		assertEquals("71,70,70", q("select group_concat(proficient order by id) from mycaipu"));
	}

	@Test
	void chuyiLv() {
		int n = DaTangService.chuyiArray.length;
		// The top of each level is inclusive: 20 is still level 1 and 21 is level 2, and from
		// 98020 on the level caps at chuyiArray.length.
		assertEquals(0, DaTangService.getChuyiLv(0));
		assertEquals(1, DaTangService.getChuyiLv(20));
		assertEquals(2, DaTangService.getChuyiLv(21));
		assertEquals(n, DaTangService.getChuyiLv(98020));
		assertEquals(n, DaTangService.getChuyiLv(99999));
	}

	@Test
	void shangcai() throws Exception {
		String s = post("shangcai", json("eatCai", "item01", "newGuke", "gk09_2", "index", 1, "caipu_qigai", "cb09", "koubei", 5, "final_price", 30)).toString();
		assertTrue(s.contains("\"koubei\":5") && s.contains("\"final_price\":30") && s.contains("cb09"));
		// index 1 replaces only the second entry; koubei 5 and final_price 30 show up as
		// reputation 105 and mcoin 100030, and one mycaipu row is added for cb09.
		assertTrue(q(G).matches("gk01&0&0&1,gk09&\\d+&0&2,gk03&0&0&1"));
		assertEquals("4,1,105,100030,1", q("select concat_ws(',',bag.count,guke_count,reputation,mcoin,(select count(*) from mycaipu where caipu_id='cb09')) from bag,datang,user where bag.id=3"));
	}

	@Test
	void newGuKeAtLastTable() throws Exception {
		String s = post("newGuKe", json("newGuke", "gk09_2", "index", 2)).toString(), g = q(G);
		// index 2 replaces the last of three entries; the stored string is passed as the failure
		// message.
		assertTrue(g.matches("gk01&0&0&1,gk02&0&0&2,gk09&\\d+&0&2"), g);
		assertTrue(s.contains(g));
	}

	@Test
	void useLihua() throws Exception {
		assertTrue(post("useLihua", "item01").toString().contains("\"count\":\"4\""));
		// One item01 is used, leaving 4, and guke_count_temp becomes 25.
		assertEquals("4,25", q("select concat_ws(',',count,guke_count_temp) from bag,datang where bag.id=3"));
	}

	/**
	 * Columns: challenger leitai, mcoin and win, then defender leitai.
	 */
	static final String L = "select concat_ws(',',u.leitai,u.mcoin,u.win,d.leitai) from user u,user d where u.id=1 and d.id=2";

	@Test
	void tiaoZhanWinOverBetterPlacedSwapsLeitai() throws Exception {
		x("insert into user (id,leitai) values (2,2)");
		x("update user set leitai=5 where id=1");
		JSONObject o = (JSONObject) post("tiaoZhanOver", json("useItem", "'item01'", "iswin", true, "defenderId", 2, "mcoin", 100));
		assertEquals("2", o.getJSONObject("user").getString("leitai"));
		// Beating the better-placed defender swaps places 5 and 2 and adds 100 mcoin and a win;
		// the quoted useItem uses up one item01.
		assertEquals("2,100100,1,5", q(L));
		assertEquals("4", q("select count from bag where id=3"));
	}

	@Test
	void tiaoZhanWinOverWorsePlacedOnlyAddsCoins() throws Exception {
		x("insert into user (id,leitai) values (2,9)");
		post("tiaoZhanOver", json("iswin", true, "defenderId", 2, "mcoin", 100));
		// Against the worse-placed defender at 9, only mcoin and win change.
		assertEquals("1,100100,1,9", q(L));
	}

	@Test
	void tiaoZhanWinGivesShicai() throws Exception {
		post("tiaoZhanOver", json("iswin", true, "shicai", "item01"));
		assertEquals("6,1", q("select concat_ws(',',bag.count,win) from bag,user where bag.id=3"));
	}

	@Test
	void fubenOver() throws Exception {
		JSONObject o = (JSONObject) post("fubenOver", json("iswin", true, "itemId", "sc01", "itemCount", 2, "guanId", 1));
		assertEquals("2", o.getJSONObject("user").getString("progress"));
		// Winning stage 1 sets progress to 2 and adds two sc01.
		assertEquals("2,2", q("select concat_ws(',',bag.count,progress) from bag,user where goods_id='sc01'"));
	}
}
