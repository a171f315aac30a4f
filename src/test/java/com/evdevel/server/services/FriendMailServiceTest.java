/*
 * Exercises the friend and mail requests. Every test starts with bob (level 3) and bea (level 9)
 * beside player 1, posts one request, and checks the reply or the friend table.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import org.callavia.GameTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FriendMailServiceTest extends GameTest {
	@BeforeEach
	void players() throws Exception {
		x("insert into user (id,nickname,lev) values (2,'bob',3),(3,'bea',9)");
	}

	@Test
	void getMyFriends() throws Exception {
		x("insert into friend values (7,1,2)");
		JSONObject f = ((JSONArray) post("GetMyFriends", 0)).getJSONObject(0);
		// realId carries the friend row's id 7, not bob's user id 2.
		assertEquals("7 bob false", f.getString("realId") + " " + f.getString("nickname") + " " + f.getBoolean("status"));
	}

	@Test
	void recFriendSuggestsNearLevelsButNotFriends() throws Exception {
		x("insert into user (id,nickname,lev) values (4,'ann',2)");
		x("insert into friend values (null,1,4)");
		// ann is already a friend and bea is dropped, so bob is the only suggestion. The second
		// call confirms the list holds exactly that one entry.
		assertEquals("2", ((JSONArray) post("RecFriend", 0)).getJSONObject(0).getString("id"));
		assertEquals(1, ((JSONArray) post("RecFriend", 0)).size());
	}

	@Test
	void delfriend1() throws Exception {
		x("insert into friend values (7,1,2),(8,2,3)");
		// Row 8 links players 2 and 3, so player 1's request fails; row 7 is player 1's own and is
		// removed.
		assertEquals(false, ((JSONObject) post("delfriend1", json("realId", 8))).getBoolean("success"));
		assertEquals(true, ((JSONObject) post("delfriend1", json("realId", 7))).getBoolean("success"));
		assertEquals("8", q("select group_concat(id) from friend"));
	}

	@Test
	void addfriend1() throws Exception {
		assertEquals(0, ((JSONObject) post("addfriend1", json("your_id", 2))).getInt("code"));
		assertEquals("1 2", q("select concat(my_id,' ',your_id) from friend"));
	}

	@Test
	void searchFriend() throws Exception {
		// A quote in the term returns an empty list rather than an error; "ob" matches inside
		// "bob".
		JSONArray a = (JSONArray) post("SearchFriend", json("nickName", "o'b"));
		assertEquals(0, a.size());
		assertEquals("bob", ((JSONArray) post("SearchFriend", json("nickName", "ob"))).getJSONObject(0).getString("nickname"));
	}

	@Test
	void getMyEmailAndSendEmail1() throws Exception {
		// Mail is sent to player 1 so GetMyEmail reads it back. The apostrophe comes back
		// unchanged, and nickname is the sender's, player1.
		assertEquals(0, ((JSONObject) post("sendEmail1", json("to_id", 1, "stuff", "it's me"))).getInt("code"));
		JSONObject m = ((JSONArray) post("GetMyEmail", 0)).getJSONObject(0);
		assertEquals("it's me player1", m.getString("content") + " " + m.getString("nickname"));
	}
}
