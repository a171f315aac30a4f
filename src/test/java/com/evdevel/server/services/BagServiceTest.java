/*
 * Sends bag requests through GameTest's post helper, then reads the database to confirm stack
 * counts, tili and row deletion, including that another user's row stays untouched.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class BagServiceTest extends GameTest {
	@Test
	void getBags() throws Exception {
		assertEquals("item01", ((JSONArray) post("GetBags", 0)).getJSONObject(2).getString("goods_id"));
	}

	@Test
	void useBagGoodsOpensAPackOrGivesStamina() throws Exception {
		x("insert into bag (id,count,user_id) values (9,5,2)"); // another's
		assertEquals(1, ((JSONObject) post("useBagGoods", json("id", 9, "goods_info", "g1_2"))).getInt("code"));
		assertEquals(1, ((JSONObject) post("useBagGoods", json("id", 9, "goods_info", "-1", "goods_id", "item01", "delta", 1))).getInt("code"));
		// Both rejected calls leave row 9 at count 5, user 1 with three bag rows and tili at 100.
		assertEquals("5,3,100", q("select concat_ws(',',b.count,(select count(*) from bag where user_id=1),tili) from bag b,user where b.id=9"));
		JSONObject a = (JSONObject) post("useBagGoods", json("id", 3, "goods_info", "g1,g2_2"));
		assertEquals(0, a.getInt("code"));
		assertEquals("2", q("select count from bag where goods_id='g2'"));
		// Opening a pack takes one from row 3 and adds g2 with count 2, taken from the _2 suffix.
		assertEquals("4", q("select count from bag where id=3"));
		post("useBagGoods", json("id", 3, "goods_info", "-1", "goods_id", "item01", "delta", 4));
		assertEquals("150", q("select tili from user where id=1"));
		// Using the last 4 empties the stack, so the row is deleted, and tili rises from 100 to
		// 150.
		assertNull(q("select id from bag where id=3"));
	}

	@Test
	void abandonGoods() throws Exception {
		x("insert into bag (id,count,user_id) values (9,5,2)");
		post("abandonGoods", json("id", 9, "delta", 1));
		assertEquals("5", q("select count from bag where id=9"));
		// Dropping 1 from row 2 leaves 2 and returns a bag_info with three entries; dropping the
		// remaining 2 deletes the row.
		JSONObject a = (JSONObject) post("abandonGoods", json("id", 2, "delta", 1));
		assertEquals(3, a.getJSONArray("bag_info").size());
		assertEquals("2", q("select count from bag where id=2"));
		post("abandonGoods", json("id", 2, "delta", 2));
		assertNull(q("select id from bag where id=2"));
	}
}
