/*
 * Client side of a JSON request protocol over an IoSession obtained from a Server. connect starts
 * a reader thread that runs this object's run loop, and also starts a SendThread. Every message is
 * a JSON object with a "do" name and a "param". post adds an "id" and blocks until the reader
 * thread stores a reply carrying the same id. Messages without an id are routed by name to the
 * MethodInstance list that a subclass supplies through findMethodInstance. The id counter and the
 * reply map are static, so every client in the process shares them.
 */
package com.evdevel.mina.client;

import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import com.evdevel.Exception.TimeroutException;
import com.evdevel.anotation.Param;
import com.evdevel.anotation.SrcParam;
import com.evdevel.json.JsonCovert;
import com.evdevel.net.IoSession;
import com.evdevel.refect.MethodInstance;
import com.evdevel.server.services.Server;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseClient implements Runnable {

	/**
	 * Only changed inside the BaseClient.class lock in post, so ids stay unique across all client
	 * instances.
	 */
	private static Long postid = 0L;

	/**
	 * A key holding null means a post is still waiting. post removes the key when the answer
	 * arrives or when the wait times out.
	 */
	private static Map<Long, Object> postMap = Collections.synchronizedMap(new HashMap<Long, Object>());// 收消息的线程写，post的线程读

	/** post等应答的最长毫秒数 */
	private static final long TIMEOUT = 10000;

	private SendThread sendThread;

	private IoSession session;
	private boolean connect = false;

	private Server server;

	public BaseClient(String driver, String dburl, Set<Class<?>> rs) {
		server = new Server(driver, dburl, rs);
		System.out.println(driver + "\n" + dburl);
	}

	public boolean isConnect() {
		return connect;
	}

	/**
	 * Returns true at once if already connected. Otherwise both threads start only when the server
	 * hands back a non-null session.
	 */
	public boolean connect(Object args) {
		if (!connect) {
			session = server.connect();
			if (session != null) {// 连接成功
				connect = true;
				cuThread = new Thread(this);
				cuThread.start();

				sendThread = new SendThread();
				sendThread.start();
			}
			return connect;
		} else {
			return true;
		}

	}

	// 同步
	public Object post(String url, Object obj) throws TimeroutException {
		Object o = null;
		if (connect) {
			boolean sent = false;
			long id = 0;
			long deadline = System.currentTimeMillis() + TIMEOUT;
			// Class-level lock because postid is static and shared by every instance.
			synchronized (BaseClient.class) {
				postid += 1;
				id = postid;
			}

			while (true) {
				if (!sent) {
					sent = true;
					JSONObject data = new JSONObject();
					try {
						data.put("do", url);
						data.put("param", obj);
						data.put("id", id);
						// Registered before the write so that a fast reply finds the key;
						// messageReceived ignores replies whose id is not in the map.
						postMap.put(id, null);
						session.write(data.toString());
					} catch (Exception e1) {
						e1.printStackTrace();
						return o;
					}

				}
				// Polls the map on every pass until the reader thread stores a non-null param for
				// this id.
				if (postMap.get(id) != null) {
					break;
				}
				// After ten seconds the id is removed, so a late reply fails messageReceived's
				// containsKey check and is dropped.
				if (System.currentTimeMillis() > deadline) {
					postMap.remove(id);
					throw new TimeroutException();
				}

			}
			o = postMap.remove(id);
		}
		return o;
	}

	// 异步
	public boolean send(String url, Object obj) {
		boolean rs = false;
		if (connect) {
			JSONObject data = new JSONObject();
			try {
				data.put("do", url);
				data.put("param", obj);
				session.write(data.toString());
				rs = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return rs;
	}

	public void messageReceived(IoSession session, Object message)
			throws Exception {
		try {
			JSONObject data = new JSONObject(message.toString());

			String name = data.getString("do");
			Object param = data.get("param");

			// Replies to post carry an id. Anything without an id is treated as a call to be
			// dispatched by name.
			if (data.has("id")) {
				Long id = data.getLong("id");
				if (postMap.containsKey(id)) {
					postMap.put(id, param);
				}
			} else {

				List<MethodInstance> list = findMethodInstance(name);
				if (list != null) {
					MethodInstance instance;
					// Handlers run from the last list entry to the first, each receiving arguments
					// built from the same param.
					for (int i = list.size() - 1; i > -1; i--) {
						instance = list.get(i);
						instance.invoke(getParams(param, instance.getMethod()));
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Object[] getParams(Object params, Method method) {
		Annotation[][] mAnnotations = method.getParameterAnnotations();
		Object[] args = new Object[method.getParameterTypes().length];
		Class<?>[] paramTypes = method.getParameterTypes();
		try {
			for (int j = 0; j < paramTypes.length; j++) {
				Annotation[] paramAnnotations = mAnnotations[j];
				if (paramAnnotations.length > 0) {
					if (paramAnnotations[0] instanceof Param) {
						Param param = (Param) paramAnnotations[0];
						String name = param.value();
						Type type = paramTypes[j];
						args[j] = JsonCovert.covert(type, params, name);
					} else if (paramAnnotations[0] instanceof SrcParam) {
						args[j] = params;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return args;
	}

	@Override
	public void run() {

		// Runs on cuThread. A null message or any exception clears connect, which also ends
		// SendThread's loop.
		while (connect) {
			try {
				String message = session.nextMessage();
				if (message == null) {// 连接已关闭
					connect = false;
				} else {
					messageReceived(session, message);
				}
			} catch (Exception e) {
				connect = false;
			}
		}
	}

	public boolean close() {
		session.close();
		connect = false;
		// The interrupt reaches SendThread's catch, and its loop then exits because connect is
		// already false.
		sendThread.interrupt();// 发送线程等在空队列上，叫醒它结束
		session = null;
		return true;
	}

	public abstract List<MethodInstance> findMethodInstance(String methodName);

	/**
	 * Queue drained by its own thread while connect is true; callers of send add to the queue and
	 * wake it.
	 */
	class SendThread extends Thread {
		private List<String> msgs = new ArrayList<String>();

		public void send(String msg) {
			synchronized (msgs) {
				msgs.add(msg);
				msgs.notify();
			}
		}

		@Override
		public void run() {
			while (connect) {
				synchronized (msgs) {
					if (msgs.isEmpty()) {
						try {
							// wait releases the msgs lock, so send can add a message and notify.
							msgs.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						String msg = msgs.remove(0);
						try {
							session.write(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

			}
		}
	}

	private Thread cuThread;

}
