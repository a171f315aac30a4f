/*
 * Checks equipment requests, whose replies are booleans or a JSON code. Follow-up queries confirm
 * that costs are deducted, upgrades are stored and another user's rows stay unchanged.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONObject;

import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class EquipServiceTest extends GameTest {
	@Test
	void buyqiangxie() throws Exception {
		assertEquals(true, post("buyqiangxie", json("money", 100, "goods_code", "qx1", "speed", 1.5, "danyao", 2, "xishu", 0.5)));
		assertEquals("qiangxie", q("select type from bag where goods_code='qx1'"));
		assertEquals("99900", q("select mcoin from user where id=1"));
		assertEquals(true, post("buyqiangxie", json("money", 0, "goods_code", "q'x", "speed", 1, "danyao", 1, "xishu", 1)));
		assertEquals(false, post("buyqiangxie", json("money", -100, "goods_code", "qx2", "speed", 1, "danyao", 1, "xishu", 1)));
		// Money 100 costs 100, money 0 still buys q'x, and -100 is refused, so mcoin stays 99900
		// with one q'x row and no qx2 row.
		assertEquals("99900,1,0", q("select concat_ws(',',mcoin,(select count(*) from bag where goods_code='q''x'),(select count(*) from bag where goods_code='qx2')) from user"));
	}

	@Test
	void qiangxueuplevel() throws Exception {
		assertEquals(true, post("qiangxueuplevel", json("hunneng", 10, "id", 1)));
		assertEquals("2", q("select goods_lev from bag where id=1"));
		// Spending 10 hunneng gives goods_lev 2 and leaves user 1 with 990 hunneng.
		assertEquals("990", q("select hunneng from user where id=1"));
		x("insert into bag (id,user_id) values (9,2)");
		assertEquals(false, post("qiangxueuplevel", json("hunneng", 10, "id", 9)));
		assertEquals("1", q("select goods_lev from bag where id=9"));
	}

	@Test
	void cutMoney() throws Exception {
		JSONObject a = (JSONObject) post("cutMoney", json("type", 4, "money", 10, "count", 5));
		assertEquals(0, a.getInt("code"));
		// Type 4, money 10 and count 5 give data0 0.075 and data2 0.05, compared within 1e-9, and
		// take 10 shuijing.
		assertEquals(0.075, a.getDouble("data0"), 1e-9);
		assertEquals(0.05, a.getDouble("data2"), 1e-9);
		assertEquals("990", q("select shuijing from user where id=1"));
	}

	@Test
	void xilian() throws Exception {
		assertEquals(true, post("xilian", json("speed", 0.5, "danyao", 1, "xishu", 0.1, "id", 1)));
		// Row 1 ends with speed -0.5, danyao 1 and xilian 1; row 9 belongs to user 2, so its
		// xilian stays 0.
		assertEquals("-0.5 1 1", q("select concat(speed,' ',danyao,' ',xilian) from bag where id=1"));
		x("insert into bag (id,user_id) values (9,2)");
		assertEquals(false, post("xilian", json("speed", 0.5, "danyao", 1, "xishu", 0.1, "id", 9)));
		assertEquals("0", q("select xilian from bag where id=9"));
	}

	@Test
	void takeit() throws Exception {
		assertEquals(true, post("takeit", 2));
		// Afterwards, only row 2 is worn.
		assertEquals("2", q("select group_concat(id) from bag where isTake=1"));
		x("insert into bag (id,user_id) values (9,2)");
		assertEquals(false, post("takeit", 9));
		assertEquals("0", q("select isTake from bag where id=9"));
	}
}
