/*
 * Checks the arena ranking list, the rank award and the three leaderboards built from seeded user
 * rows.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;

import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class RankServiceTest extends GameTest {
	@Test
	void rankListsTheSixUpToOnesPlace() throws Exception {
		// leitai acts as a place, lowest first, and player 1 sits at place 8. The reply is places
		// 3 to 8, so the ids run 8,7,6,5,4,1.
		x("insert into user (id,profession,leitai) values (2,1,10),(3,1,9),(4,1,7),(5,1,6),(6,1,5),(7,1,4),(8,1,3),(9,1,2),(10,1,1)");
		x("update user set leitai=8 where id=1");
		JSONArray a = (JSONArray) post("rank", 0);
		String s = "";
		for (int i = 0; i < a.size(); i++)
			s += a.getJSONObject(i).getString("id") + ",";
		assertEquals("8,7,6,5,4,1,", s); // places 3 to 8
	}

	@Test
	void getAward() throws Exception {
		// The first claim pays 5000 rather than 9000 and clears status. The second is refused.
		assertEquals(true, post("getAward", json("money", 9000, "reputation", 10)));
		assertEquals(false, post("getAward", json("money", 5000, "reputation", 10)));
		assertEquals("0,105000,110", q("select concat_ws(',',status,mcoin,reputation) from rank,user"));
	}

	@Test
	void getRankHasThreeBoards() throws Exception {
		x("insert into user (id,profession,chuyi,win) values (2,1,50,3)");
		JSONArray a = (JSONArray) post("getRank", 0);
		// With the chuyi and win values seeded here, the three boards are headed by users 2, 1 and
		// 2.
		for (int i = 0; i < 3; i++)
			assertEquals("212".substring(i, i + 1), a.getJSONArray(i).getJSONObject(0).getString("id"));
	}
}
