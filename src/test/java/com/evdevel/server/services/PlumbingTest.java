/*
 * Tests the transport rather than game rules. It covers replies matched to posts by id, one-way
 * sends, many threads posting on one client, chat pushed to every connection, and what a closing
 * session does to the online time and to BaseService.idHRequestMapping.
 */
package com.evdevel.server.services;

import static org.junit.jupiter.api.Assertions.*;

import atg.taglib.json.util.JSONArray;

import com.evdevel.Exception.TimeroutException;

import java.util.concurrent.atomic.AtomicInteger;

import org.callavia.GameClient;
import org.callavia.GameTest;
import org.junit.jupiter.api.Test;

class PlumbingTest extends GameTest {
	@Test
	void postIsAnsweredByIdAndSendIsNot() throws Exception {
		assertTrue(client.isConnect());
		assertEquals(3, ((JSONArray) post("GetBags", 0)).size());
		// send waits for no reply, so the test sleeps until the server has applied it before
		// reading tili (100 to 95).
		assertTrue(client.send("ConsumeHp", json()));
		Thread.sleep(300);
		assertEquals("95", q("select tili from user where id=1"));
		assertEquals(3, ((JSONArray) post("GetBags", 0)).size());
		// An unknown request is never answered, so post gives up with TimeroutException.
		assertThrows(TimeroutException.class, () -> post("noSuchRequest", 0));// never answered
	}

	@Test
	void postsFromSeveralThreadsAreEachAnswered() throws Exception {
		AtomicInteger answered = new AtomicInteger();
		// 8 threads with 2000 posts each share one client. Each reply must reach its own caller
		// for answered to reach 16000; a timed-out post is swallowed and only lowers the count.
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			(threads[t] = new Thread(() -> {
				for (int i = 0; i < 2000; i++) {
					try {
						answered.addAndGet(client.post("chatHistory", 0) != null ? 1 : 0);
					} catch (TimeroutException e) {
					}
				}
			})).start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(16000, answered.get());
	}

	@Test
	void chatIsPushedToEveryConnectedPlayerAndKept() throws Exception {
		x("insert into user (id,nickname) values (2,'b')");
		GameClient other = other(2);
		client.send("chat", json("user_name", "a", "content", "hi"));
		Thread.sleep(300);
		// The sender and player 2 each receive the chat, so two pushes are recorded.
		assertEquals(2, pushes.got.size());
		assertTrue(post("chatHistory", 0).toString().contains("\"content\":\"hi\""));
		other.close();
	}

	@Test
	void sessionCloseAddsTheSessionTimeAndUnmapsThePlayer() throws Exception {
		assertTrue(BaseService.idHRequestMapping.containsKey(1));
		assertTrue(Long.parseLong(q("select starttime from online where user_id=1")) > 0);
		// Duration is set to 1000. After about 200 ms of session, closing must add the elapsed
		// time, giving at least 1200.
		x("update online set duration=1000 where user_id=1");
		Thread.sleep(200);
		client.close();
		assertFalse(client.isConnect());
		Thread.sleep(300);
		assertTrue(Long.parseLong(q("select duration from online where user_id=1")) >= 1200);
		assertFalse(BaseService.idHRequestMapping.containsKey(1));
		// Reconnects the shared client after the close.
		client.connect(null);
	}
}
