/*
 * In-process message pipe: two sessions share two lists crossed, so one session's out is the
 * other's in. write appends and wakes readers, and nextMessage blocks until a message arrives or
 * the session closes.
 */
package com.evdevel.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 进程内的连接端：向out写消息，从in读消息。两端共用两条队列（交叉），任一端关闭，两端都结束。
 */
public class IoSession {
	private final List<String> out;
	private final List<String> in;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private volatile boolean closed = false;

	public IoSession(List<String> out, List<String> in) {
		this.out = out;
		this.in = in;
	}

	public void write(String message) {
		synchronized (out) {
			out.add(message);
			out.notifyAll();
		}
	}

	/**
	 * 等待并取出下一条消息，连接关闭后返回null
	 */
	public String nextMessage() throws InterruptedException {
		synchronized (in) {
			// A null taken from the queue is the peer's close marker; once closed, messages still
			// queued are no longer returned.
			while (!closed && in.isEmpty()) {
				in.wait();
			}
			if (closed) {
				return null;
			}
			String message = in.remove(0);
			closed = message == null;// null为对端关闭的标记
			return message;
		}
	}

	public void close() {
		// Writing null tells the peer, and notifying in wakes a reader blocked on this side.
		closed = true;
		write(null);
		synchronized (in) {
			in.notifyAll();
		}
	}

	public synchronized Object getAttribute(String key) {
		return attributes.get(key);
	}

	public synchronized void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public synchronized Object removeAttribute(String key) {
		return attributes.remove(key);
	}
}
