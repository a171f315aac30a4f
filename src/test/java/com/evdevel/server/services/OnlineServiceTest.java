/*
 * Checks the online-time and reward requests, which pay fixed amounts rather than the money the
 * client sends.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class OnlineServiceTest extends GameTest {
	@Test
	void onlineRaward() throws Exception {
		// Reward 2 pays 300 although 9000 is sent and sets get_lev_2. The repeated claim is then
		// refused.
		assertEquals(true, post("onlineRaward", json("num", 2, "money", 9000)));
		assertEquals(false, post("onlineRaward", json("num", 2, "money", 300)));
		assertEquals("1,100300", q("select concat_ws(',',get_lev_2,mcoin) from onlinetime,user")); // 30 minutes
	}

	@Test
	void getRewardForSignInRecipeAndOnline() throws Exception {
		// Flags 0, 1 and 2 record order 4 in the daily, culinary and online tables. The three
		// rewards together add 1400 mcoin.
		for (int f = 0; f < 3; f++)
			assertTrue(post("GetReward", json("reward", 100, "flag", f, "order", 4)).toString().contains("\"code\":0"));
		assertEquals("1,1,1,101400", q("select concat_ws(',',thirsday,c.fifth,o.fifth,mcoin) from daily,culinary c,online o,user")); // 120 minutes
		// Order 7 is refused, and so is a repeated order 4; neither changes mcoin.
		assertTrue(post("GetReward", json("reward", 77, "flag", 0, "order", 7)).toString().contains("\"code\":1"));
		assertTrue(post("GetReward", json("reward", 77, "flag", 0, "order", 4)).toString().contains("\"code\":1"));
		assertEquals("101400", q("select mcoin from user"));
	}
}
