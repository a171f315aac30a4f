/*
 * Wraps one session while a message is handled. Attributes live on the session, so they outlast
 * this object, and response writes a JSON reply back through it.
 */
package com.evdevel.mina.handler;

import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import com.evdevel.net.IoSession;

/**
 * 一次请求：属性保存在session上，应答带上请求的id
 */
public class HRequset {
	private final IoSession session;
	private String id;

	public HRequset(IoSession session) {
		this.session = session;
	}

	public void setId(String id) {
		this.id = id;
	}

	public IoSession getSession() {
		return session;
	}

	public Object getAttribute(String key) {
		return session.getAttribute(key);
	}

	public void setAttribute(String key, Object value) {
		session.setAttribute(key, value);
	}

	public Object removeAttribute(String key) {
		return session.removeAttribute(key);
	}

	public void response(String doString, Object param) {
		JSONObject data = new JSONObject();
		try {
			data.put("do", doString);
			data.put("param", param);
			// The id is added only after setId, so the peer can pair the reply with its request;
			// on a JSON error the error is printed and nothing is written.
			if (id != null) {
				data.put("id", id);
			}
			session.write(data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
