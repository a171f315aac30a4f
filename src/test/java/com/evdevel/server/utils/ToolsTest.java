/*
 * Exercises Tools' static helpers directly against the database that GameTest reloads before each
 * test: tax lookup, online and arena rewards, experience per level, random names, money changes on
 * player 1, timers, capitalising and date formatting. Most checks pair a normal value with
 * out-of-range inputs that must throw IllegalArgumentException.
 */
package com.evdevel.server.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.IntStream;

import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class ToolsTest extends GameTest {
	@Test
	void getTheTaxDataRoundsTheLevelUpToTens() {
		assertEquals(10, Tools.getTheTaxData(10, 10));
		assertEquals(80, Tools.getTheTaxData(80, 10));
		assertEquals(6, Tools.getTheTaxData(11, 3));
		// Levels 81 and 0 sit just outside the accepted 1 to 80, so both ends of the range check
		// are tested.
		assertThrows(IllegalArgumentException.class, () -> Tools.getTheTaxData(81, 1));
		assertThrows(IllegalArgumentException.class, () -> Tools.getTheTaxData(0, 1));
	}

	@Test
	void onlineAndArenaRewardsComeFromAppProperties() {
		assertEquals(300, Tools.getOnlineRewards(30));
		// Each input pair (10,11), (20,21), (50,51) straddles a band edge, so an off-by-one shifts
		// a reward; ranks past 50 give 0 rather than an error, while rank 0 throws.
		assertArrayEquals(new int[] { 5000, 3000, 3000, 2000, 1000, 1000, 500, 500, 0 },
				Arrays.stream(new int[] { 1, 2, 3, 10, 11, 20, 21, 50, 51 }).map(Tools::getArenaRank).toArray());
		assertThrows(IllegalArgumentException.class, () -> Tools.getArenaRank(0));
	}

	@Test
	void getNextLevExp() {
		assertEquals(180, Tools.getNextLevExp(1));
		// The top level 80 gives -1, meaning no next level, where 81 throws instead.
		assertEquals(-1, Tools.getNextLevExp(80));
		assertThrows(IllegalArgumentException.class, () -> Tools.getNextLevExp(81));
	}

	@Test
	void getNamePicksFromTheListOfTheSex() {
		// The pick is random, so only membership in the list for sex code 1 (or 0 below) can be
		// checked.
		assertTrue(Arrays.asList(new WomanName().woman).contains(Tools.getName(1)));
		assertTrue(Arrays.asList(new ManName().man).contains(Tools.getName(0)));
	}

	@Test
	void modifyMoneyByType() throws Exception {
		// Row 1 starts at 1000 hcoin and 100 power from schema.sql, so -5 and +5 leave 995 and
		// 105; with &&, a failed first call skips the second.
		assertTrue(Tools.modifyMoney(Constant.HCOIN, -5, 1) && Tools.modifyMoney(Constant.POWER, 5, 1));
		// 996 exceeds the 995 left, so the call returns false and the row stays at 995, as the
		// next query shows.
		assertFalse(Tools.modifyMoney(Constant.HCOIN, -996, 1));// short: nothing is taken
		assertEquals("995 105", q("select concat(hcoin,' ',power) from user where id=1"));
		// Type 6 is no known money type, so the call reports false.
		assertFalse(Tools.modifyMoney(6, 5, 1));
	}

	@Test
	void setTimeRandomNumInitcapAndDateFormat() {
		long left = Tools.setTime(System.currentTimeMillis() - 1000, 5000);
		// Started 1000 ms ago with a 5000 ms span leaves about 4000 ms; the 3500 floor allows for
		// a slow run.
		assertTrue(left > 3500 && left <= 4000);
		// A span already over gives 0, never a negative time.
		assertEquals(0, Tools.setTime(System.currentTimeMillis() - 6000, 5000));
		assertTrue(Tools.RandomNum(100));
		// Only the ends are deterministic: 100 must always pass and -1 never.
		assertFalse(Tools.RandomNum(-1));
		assertEquals("Name", Tools.initcap("name"));
		assertNull(Tools.initcap(""));
		assertEquals("1970-01-01", Tools.getDateFormat(new Date(0)));
		// 50000 hourly instants, spanning many days, are formatted in parallel and compared with a
		// fresh SimpleDateFormat each; SimpleDateFormat is not thread-safe, so a shared instance
		// would produce wrong strings here.
		assertTrue(IntStream.range(0, 50000).parallel().allMatch(i -> Tools.getDateFormat(new Date(i * 3600000L)).equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(i * 3600000L)))));// from several threads
	}
}
