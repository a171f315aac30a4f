/*
 * Builds one instance per service class through its no-argument constructor and indexes that
 * class's own declared methods: by @Request value for lookup, and in a list for those marked
 * @SessionClose.
 */
package com.evdevel.refect;

import com.evdevel.anotation.Request;
import com.evdevel.anotation.SessionClose;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 每个服务类一个实例，按@Request的名字找到处理方法
 */
public class ServiceRefect {
	private final List<Object> services = new ArrayList<Object>();
	private final Map<String, MethodInstance> handlers = new HashMap<String, MethodInstance>();
	private final List<MethodInstance> sessionCloses = new ArrayList<MethodInstance>();

	public ServiceRefect(Set<Class<?>> rs) throws Exception {
		for (Class<?> cls : rs) {
			Object service = cls.getDeclaredConstructor().newInstance();
			services.add(service);
			for (Method method : cls.getDeclaredMethods()) {
				Request request = method.getAnnotation(Request.class);
				if (request != null) {
					// Inherited methods are not scanned. If two classes share a request name the
					// later put wins, and the set gives no fixed order.
					handlers.put(request.value(), new MethodInstance(service, method));
				}
				if (method.isAnnotationPresent(SessionClose.class)) {
					sessionCloses.add(new MethodInstance(service, method));
				}
			}
		}
	}

	/**
	 * These getters return the live internal collections.
	 */
	public List<Object> getServices() {
		return services;
	}

	public MethodInstance getHandler(String name) {
		return handlers.get(name);
	}

	public List<MethodInstance> getSessionCloses() {
		return sessionCloses;
	}
}
