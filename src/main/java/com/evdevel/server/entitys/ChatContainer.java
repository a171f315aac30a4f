/*
 * Append-only list guarded by a lock; getAllItems returns a copy, so callers iterate without
 * holding the lock.
 */
package com.evdevel.server.entitys;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天历史
 */
public class ChatContainer<T> {
	private final List<T> items = new ArrayList<T>();

	public synchronized void add(T item) {
		items.add(item);
	}

	public synchronized List<T> getAllItems() {
		return new ArrayList<T>(items);
	}
}
