/*
 * Covers the skill, tongjiling, challenge-count, solution and smelter requests. Money fields are
 * signed changes, where a negative value is spent. The checks assume player 1 starts with 100000
 * mcoin, 1000 shuijing and 1000 hunneng.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class SmallServicesTest extends GameTest {
	@Test
	void upSkill() throws Exception {
		x("insert into skill (id,user_id) values (2,2)");
		// Skill 2 belongs to user 2, and a cost of 5000 exceeds the 1000 shuijing held, so both
		// are refused.
		for (int[] c : new int[][] { { 2, 30 }, { 1, 5000 } }) // another's, too dear
			assertEquals(1, ((JSONObject) post("upSkill", json("isUP", true, "id", c[0], "takeshuijing", c[1]))).getInt("code"));
		assertEquals("2,1000", q("select concat_ws(',',sum(skill_lev),shuijing) from skill,user"));
		// isUP false adds the 30 to skill_progress and spends 30 shuijing (1000 to 970).
		post("upSkill", json("isUP", false, "id", 1, "takeshuijing", 30));
		assertEquals("1,30,970", q("select concat_ws(',',skill_lev,skill_progress,shuijing) from skill,user"));
		// The upgrade spends 100 shuijing (970 to 870), raises the level to 2 and resets progress
		// to 0.
		assertEquals(0, ((JSONObject) post("upSkill", json("isUP", true, "id", 1, "takeshuijing", 100))).getInt("code"));
		assertEquals("2,0,870", q("select concat_ws(',',skill_lev,skill_progress,shuijing) from skill,user"));
	}

	@Test
	void gettongjiling() throws Exception {
		x("update tongjiling set count2=1");
		assertEquals("1", ((JSONArray) post("gettongjiling", 0)).getJSONObject(0).getString("count2"));
	}

	@Test
	void buycount() throws Exception {
		// -100 is spent and 5 challenges added (5 to 10). A positive money value is refused and
		// changes nothing.
		assertEquals(true, post("buycount", json("money", -100, "count", 5)));
		assertEquals(false, post("buycount", json("money", 100, "count", 5)));
		assertEquals("99900,10", q("select concat_ws(',',mcoin,tiaozhan_count) from user"));
	}

	@Test
	void addsolution() throws Exception {
		assertEquals(true, post("addsolution", 0));
		assertEquals("1", q("select factcount from user"));
		// time is stamped from the millisecond clock and checked within 9 s of now.
		assertTrue(Long.parseLong(q("select time from solution")) > System.currentTimeMillis() - 9000);
	}

	@Test
	void addsmelter() throws Exception {
		x("insert into factory (id,user_id) values (2,2)");
		// Factory 2 is another player's, +100 would be a gain, and -200000 costs more than player
		// 1 holds, so every case answers code 1 and no factory gets a time.
		for (int[] c : new int[][] { { 2, -100 }, { 1, 100 }, { 1, -200000 } }) // another's, a gain, too dear
			assertEquals(1, ((JSONObject) post("addsmelter", json("id", c[0], "money", c[1], "hunneng", -50))).getInt("code"));
		assertEquals("0", q("select sum(time) from factory"));
		JSONObject o = (JSONObject) post("addsmelter", json("id", 1, "money", -100, "hunneng", -50));
		assertEquals(0, o.getInt("code"));
		// Smelting lasts 600000 ms (10 min). It spends 100 mcoin and 50 hunneng (1000 to 950) and
		// leaves the factory's status at 0.
		assertEquals(600000, o.getLong("time"));
		assertEquals("99900,950,0", q("select concat_ws(',',mcoin,hunneng,status) from user,factory where time>0"));
	}
}
