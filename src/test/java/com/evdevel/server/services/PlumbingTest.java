package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;

import org.callavia.GameClient;
import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class PlumbingTest extends GameTest {
	@Test
	void postIsAnsweredByIdAndSendIsNot() throws Exception {
		assertTrue(client.isConnect());
		assertEquals(3, ((JSONArray) post("GetBags", 0)).size());
		assertTrue(client.send("ConsumeHp", json()));
		Thread.sleep(300);
		assertEquals("95", q("select tili from user where id=1"));
		assertEquals(3, ((JSONArray) post("GetBags", 0)).size());
	}

	@Test
	void chatIsPushedToEveryConnectedPlayerAndKept() throws Exception {
		x("insert into user (id,nickname) values (2,'b')");
		GameClient other = other(2);
		client.send("chat", json("user_name", "a", "content", "hi"));
		Thread.sleep(300);
		assertEquals(2, pushes.got.size());
		assertTrue(post("chatHistory", 0).toString().contains("\"content\":\"hi\""));
		other.close();
	}

	@Test
	void sessionCloseAddsTheSessionTimeAndUnmapsThePlayer() throws Exception {
		assertTrue(BaseService.idHRequestMapping.containsKey(1));
		assertTrue(Long.parseLong(q("select starttime from online where user_id=1")) > 0);
		x("update online set duration=1000 where user_id=1");
		Thread.sleep(200);
		client.close();
		assertFalse(client.isConnect());
		Thread.sleep(300);
		assertTrue(Long.parseLong(q("select duration from online where user_id=1")) >= 1200);
		assertFalse(BaseService.idHRequestMapping.containsKey(1));
		client.connect(null);
	}
}
