/*
 * Covers the mission, daily, online, recipe and arena requests. The read tests set one flag in a
 * daily, online, culinary or mission_complete row and read it back through the matching get
 * request. The reward tests check the reply code and the mcoin total, which starts at 100000.
 * Several rewards pay a fixed sum whatever amount the client sends, as the 9999 requests and the
 * final totals show.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class MissionServiceTest extends GameTest {
	/**
	 * Casts the reply for requests that answer with a single JSON object.
	 */
	static JSONObject o(String n, Object p) throws Exception {
		return (JSONObject) post(n, p);
	}

	@Test
	void getMissionsSkipsDone() throws Exception {
		x("insert into mission_complete (user_id,mission_id) values (1,1)");
		JSONArray a = (JSONArray) post("getMissions", 0);
		// With mission 1 complete, three missions remain, and the first listed is pengren5.
		assertEquals(3, a.size());
		assertEquals("pengren5", a.getJSONObject(0).getString("name"));
	}

	@Test
	void missionReward() throws Exception {
		// Order 2 of class 1 pays 300 and stores 2 in class2.
		assertEquals(0, o("missionReward", json("order", 2, "class", 1, "mcoin", 300)).getInt("code"));
		assertEquals("100300,2", q("select concat_ws(',',mcoin,class2) from user,mission_complete"));
		// Order 9 is refused and pays nothing.
		assertEquals(1, o("missionReward", json("order", 9, "class", 1, "mcoin", 300)).getInt("code"));
		assertEquals("100300", q("select mcoin from user"));
		// Repeating order 2 is refused.
		assertEquals(1, o("missionReward", json("order", 2, "class", 1, "mcoin", 300)).getInt("code"));
		// Class 0 order 1 is accepted but pays 100, not the 9999 asked, so mcoin reaches 100400.
		assertEquals(0, o("missionReward", json("order", 1, "class", 0, "mcoin", 9999)).getInt("code"));
		assertEquals("100400", q("select mcoin from user"));
	}

	@Test
	void getDaily() throws Exception {
		x("update daily set monday=1");
		assertEquals("1", o("getDaily", 0).getString("monday"));
	}

	@Test
	void getOnline() throws Exception {
		x("update online set third=1");
		assertEquals("1", o("getOnline", 0).getString("third"));
	}

	@Test
	void getCulinary() throws Exception {
		x("update culinary set tenth=1");
		assertEquals("1", o("getCulinary", 0).getString("tenth"));
	}

	@Test
	void dealOnline() throws Exception {
		x("update online set duration=1800000");
		// With 1800000 ms (30 min) online, the 10-minute reward pays 100 rather than 9999 and the
		// 30-minute reward pays 300. Repeating 30 is refused, and 60 is refused because not enough
		// time has been played. zaixian then holds 30.
		assertEquals(0, o("dealOnline", json("time", 10, "mcoin", 9999)).getInt("code"));
		assertEquals(0, o("dealOnline", json("time", 30, "mcoin", 300)).getInt("code"));
		assertEquals(1, o("dealOnline", json("time", 30, "mcoin", 300)).getInt("code"));
		assertEquals(1, o("dealOnline", json("time", 60, "mcoin", 600)).getInt("code"));
		assertEquals("30,100400", q("select concat_ws(',',zaixian,mcoin) from daily,user"));
	}

	@Test
	void getfinsh() throws Exception {
		x("update mission_complete set class3=2");
		assertEquals("2", o("getfinsh", 0).getString("class3"));
	}

	@Test
	void getCaipus() throws Exception {
		assertEquals("cb02", ((JSONArray) post("getCaipus", 0)).getJSONObject(1).getString("caipu_id"));
	}

	@Test
	void addDaily() throws Exception {
		// Flag 1 raises both cook5 and cookAll to 1, and the reply's progress object mirrors the
		// row.
		JSONObject r = o("addDaily", json("flag", 1));
		assertEquals("1", r.getJSONObject("progress").getString("cookAll"));
		assertEquals("1,1", q("select concat_ws(',',cook5,cookAll) from missionprogress"));
	}

	@Test
	void arena() throws Exception {
		// The update spans two tables, setting leitai on user and rankAward on daily. Arena
		// reports them as myRank and isget.
		x("update user,daily set leitai=4,rankAward=1");
		JSONObject r = o("Arena", json());
		assertEquals(4, r.getInt("myRank"));
		assertEquals(1, r.getInt("isget"));
	}

	@Test
	void getArena() throws Exception {
		// The first claim pays 5000 and sets rankAward, and a second claim is refused. After
		// rankAward is reset, the 9999 asked is paid as 5000, so mcoin reaches 110000.
		assertEquals(0, o("getArena", json("mcoin", 5000)).getInt("code"));
		assertEquals("1,105000", q("select concat_ws(',',rankAward,mcoin) from daily,user"));
		assertEquals(1, o("getArena", json("mcoin", 5000)).getInt("code"));
		x("update daily set rankAward=0");
		o("getArena", json("mcoin", 9999));
		assertEquals("1,110000", q("select concat_ws(',',rankAward,mcoin) from daily,user"));
	}

	@Test
	void consumeHp() throws Exception {
		// Takes 5 from tili, which starts at 100.
		assertEquals(0, o("ConsumeHp", json()).getInt("code"));
		assertEquals("95", q("select tili from user"));
	}
}
