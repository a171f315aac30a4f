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
		JSONObject a = (JSONObject) post("useBagGoods", json("id", 3, "goods_info", "g1,g2_2"));
		assertEquals(0, a.getInt("code"));
		assertEquals("2", q("select count from bag where goods_id='g2'"));
		assertEquals("4", q("select count from bag where id=3"));
		post("useBagGoods", json("id", 3, "goods_info", "-1", "goods_id", "item01", "delta", 4));
		assertEquals("150", q("select tili from user where id=1"));
		assertNull(q("select id from bag where id=3"));
	}

	@Test
	void abandonGoods() throws Exception {
		JSONObject a = (JSONObject) post("abandonGoods", json("id", 2, "delta", 1));
		assertEquals(3, a.getJSONArray("bag_info").size());
		assertEquals("2", q("select count from bag where id=2"));
		post("abandonGoods", json("id", 2, "delta", 2));
		assertNull(q("select id from bag where id=2"));
	}
}
