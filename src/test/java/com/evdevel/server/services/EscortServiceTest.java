/*
 * Drives the escort requests and checks both the reply and the escort and user rows afterwards,
 * using player 1's connection from GameTest. The money checks assume player 1 starts with 100000
 * mcoin and reputation 100, so a reward of 300 and 10 reads as 100300 and 110.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import org.callavia.GameClient;
import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class EscortServiceTest extends GameTest {
	@Test
	void getmaterialsShowsOthersTimeLeft() throws Exception {
		x("insert into user (id,nickname,user_lev) values (2,'b',6),(3,'c',7)");
		// Only user 2's escort has a start time; the other two rows have time 0, and the reply
		// lists just user 2's escort.
		x("insert into escort (user_id,time) values (1,0),(3,0),(2," + System.currentTimeMillis() + ")");
		JSONArray a = (JSONArray) post("getmaterials", 0);
		long t = a.getJSONObject(0).getLong("time");
		assertEquals(1, a.size());
		// The time left counts down from 1800000 ms. The lower bound allows 5 s between the insert
		// and the reply.
		assertTrue(t > 1795000 && t <= 1800000, "" + t); // 30 min
	}

	@Test
	void addmaterialsTellsOthers() throws Exception {
		x("insert into user (id,nickname) values (2,'b')");
		GameClient other = other(2);
		// The argument 3 is stored as the escort's pinzhi. After one accepted escort, player 1's
		// count column reads 2.
		JSONObject o = (JSONObject) post("addmaterials", 3);
		// The push to player 2 arrives on its own connection, so the test waits before closing
		// that client and counting pushes.
		Thread.sleep(300);
		other.close();
		assertEquals(0, o.getInt("code"));
		assertEquals("3,1,2", q("select concat_ws(',',pinzhi,user_id,u.count) from escort,user u"));
		assertEquals(1, pushes.got.size());
		assertTrue(pushes.got.get(0).toString().contains("\"pinzhi\":3"));
	}

	@Test
	void secondEscortIsRefused() throws Exception {
		post("addmaterials", 1);
		// While an escort row exists, a second request answers code 1 and adds no row.
		assertEquals(1, ((JSONObject) post("addmaterials", 1)).getInt("code"));
		assertEquals("1,2", q("select concat_ws(',',count(*),(select count from user)) from escort"));
	}

	@Test
	void escortRaword() throws Exception {
		x("insert into escort (id,user_id,time) values (5,1," + System.currentTimeMillis() + "),(6,2,0)");
		// Escort 5 still has time running and escort 6 belongs to user 2, so both claims answer
		// code 1.
		for (int i = 5; i < 7; i++) // not yet done, not one's own
			assertEquals(1, ((JSONObject) post("escortRaword", json("id", i, "money", 300, "reputation", 10))).getInt("code"));
		x("update escort set time=0");
		// With time zeroed, claiming escort 5 succeeds: its row is deleted, leaving escort 6, and
		// 300 mcoin and 10 reputation are added.
		assertEquals(0, ((JSONObject) post("escortRaword", json("id", 5, "money", 300, "reputation", 10))).getInt("code"));
		assertEquals("1,100300,110", q("select concat_ws(',',(select count(*) from escort),mcoin,reputation) from user"));
	}

	@Test
	void robEscort() throws Exception {
		x("insert into escort (id,user_id) values (5,2)");
		// Robbing user 2's escort answers true, sets that escort's count to 1 and pays the reward.
		assertEquals(true, post("robEscort", json("id", 5, "money", 300, "reputation", 10)));
		assertEquals("1,2,100300,110", q("select concat_ws(',',e.count,robcount,mcoin,reputation) from user,escort e"));
		// With robcount at 0 the rob answers false, and neither the escort count nor mcoin moves.
		x("update user set robcount=0");
		assertEquals(false, post("robEscort", json("id", 5, "money", 300, "reputation", 10)));
		assertEquals("1,0,100300", q("select concat_ws(',',e.count,robcount,mcoin) from user,escort e"));
	}
}
