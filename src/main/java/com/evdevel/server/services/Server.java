/*
 * Runs the service dispatcher over an in-memory pair of sessions. The constructor builds the
 * connection pool, reflects the service classes and injects the pool into their fields. connect()
 * replaces any previous session pair and starts a new worker thread. run() then reads JSON
 * messages of the form {do, param, id}, looks up the handler named by "do" and fills its arguments
 * through getParams. A null message ends the loop after the session-close handlers run.
 */
package com.evdevel.server.services;

import atg.taglib.json.util.JSONObject;

import com.evdevel.anotation.HReq;
import com.evdevel.anotation.Init;
import com.evdevel.anotation.Param;
import com.evdevel.anotation.SrcParam;
import com.evdevel.dao.ConnectionPool;
import com.evdevel.json.JsonCovert;
import com.evdevel.mina.handler.HRequset;
import com.evdevel.net.IoSession;
import com.evdevel.refect.MethodInstance;
import com.evdevel.refect.ServiceRefect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Server implements Runnable {
	/**
	 * Set by run and cleared by stop; it is checked only between messages, so a blocked read is
	 * not cut short by this flag alone.
	 */
	private boolean activity = false;
	private IoSession session;
	private Thread currentThread;
	/**
	 * Guards session and clientSession, so a starting run never sees a pair that connect is
	 * halfway through replacing.
	 */
	private final Object lock = new Object();
	private ServiceRefect controller;
	private IoSession clientSession;

	private ConnectionPool  connectionPool; //连接池

	/**
	 * 
	 * @param driver
	 *            数据库驱动
	 * @param dburl
	 *            数据库地址
	 * @param rs
	 *            服务类
	 */
	public Server(String driver,String dburl, Set<Class<?>> rs ) {
		connectionPool=new ConnectionPool(driver, dburl, "", ""); 
		try {
			// A pool failure is only printed; service setup in init still goes ahead.
			connectionPool.createPool();
		} catch (Exception e) {
			e.printStackTrace();
		}
		init(rs);
	}

	private void init(Set<Class<?>> rs) {
		try {
			controller = new ServiceRefect(rs);
			initField();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initField() {
		try {
			List<Object> services = controller.getServices();
			for ( Object ser : services) {
				Class<?> serClass = ser.getClass();
				Field[] fields = serClass.getDeclaredFields();
				for (Field field : fields) {
					Init anno = field.getAnnotation(Init.class);
					
					// Only fields with @Init whose declared type is exactly ConnectionPool receive
					// the pool; the field's previous accessibility is restored afterwards.
					if (anno != null && field.getType().equals(ConnectionPool.class)) {
						boolean accessible = field.isAccessible();
						field.setAccessible(true);
						field.set(ser, connectionPool);
						field.setAccessible(accessible);
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	private void start() {
		if (currentThread != null) {
			// currentThread is cleared before the old thread is interrupted, so a run that has not
			// yet reached its identity check treats itself as superseded.
			Thread t = currentThread;
			currentThread = null;
			t.interrupt();
		}
		currentThread = new Thread(this);
		currentThread.start();
	}

	@Override
	public void run() {
		activity = true;
		IoSession session;
		synchronized (lock) {// 已被新的connect取代的线程不去读新的session
			// Only the thread recorded by the latest start reads this.session; a thread replaced
			// by a later connect gets null and leaves without looping.
			session = currentThread == Thread.currentThread() ? this.session : null;
		}
		while (activity && session != null) {
			try {
				String message = session.nextMessage();
				if (message == null) {// 连接已关闭
					sessionClose(session);
					break;
				}
				try {
					JSONObject object = new JSONObject(message);
					String doString = object.getString("do");
					Object param = object.get("param");
					// With an "id" field the request carries that id; without one it goes out
					// without it. An unknown "do" name is ignored, with no reply.
					if (object.has("id")) {
						try {
							HRequset request = new HRequset(session);
							request.setId(object.getString("id"));
							MethodInstance instance = controller.getHandler(doString);
							if(instance!=null){
								instance.invoke(getParams(request, param, instance.getMethod()));
							}

						} catch (Exception e) {e.printStackTrace();}
						
					} else {
						HRequset request = new HRequset(session);
						MethodInstance instance = controller.getHandler(doString);
						if(instance!=null)
						instance.invoke(getParams(request, param, instance.getMethod()));
					} 

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
			}
		}
		System.out.println("server stoped");
	}

	private void sessionClose(IoSession session) {
		for (MethodInstance instance : controller.getSessionCloses()) {
			try {
				instance.invoke(new Object[] { new HRequset(session) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		activity = false;
		if (currentThread != null) {
			Thread t = currentThread;
			currentThread = null;
			t.interrupt();
		}
	}

	/**
	 * Closes both old sessions under the lock before building new ones, so only one live pair
	 * exists at a time.
	 */
	public IoSession connect() {
		IoSession session = null;
		synchronized (lock) {
			if (clientSession != null) {
				clientSession.close();
				clientSession = null;
			}
			if (this.session != null) {
				this.session.close();
				this.session = null;
			}
			try {
				List<String> send = new ArrayList<String>();
				List<String> recv = new ArrayList<String>();
				// The lists are crossed: what the client session sends is what the server session
				// receives, and the reverse.
				clientSession = new IoSession(send, recv);
				this.session = new IoSession(recv, send);
				start();
			} catch (Exception e) {
				// session is still null here, so a failed setup returns null.
				return session;
			}
			session = clientSession;
			return session;
		}
	}
	
	// 根据参数注解组装调用参数
	private Object[] getParams(HRequset requset,Object params, Method method) {
		// Only the first annotation of each parameter counts. @Param converts the named field of
		// params to the declared type, @HReq receives the request and @SrcParam the raw param.
		// Unannotated parameters stay null, and an exception leaves the remaining arguments null.
		Annotation[][] mAnnotations = method.getParameterAnnotations();
		Object[] args = new Object[method.getParameterTypes().length];
		Class<?>[] paramTypes = method.getParameterTypes();
		try {
			for (int i = 0; i < paramTypes.length; i++) {
				Annotation[] annotations = mAnnotations[i];
				if (annotations.length > 0) {
					if (annotations[0] instanceof Param) {
						Param param = (Param) annotations[0];
						String paramName = param.value();
						Type type = paramTypes[i];
						args[i] = JsonCovert.covert(type, params, paramName);
					} else if (annotations[0] instanceof HReq) {
						args[i]=requset;
					}else if (annotations[0] instanceof SrcParam) {
						args[i]=params;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return args;
	}

}
