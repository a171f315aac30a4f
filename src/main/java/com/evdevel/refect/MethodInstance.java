/*
 * Pairs a receiver with one of its methods; exceptions thrown by the target reach callers wrapped
 * in InvocationTargetException.
 */
package com.evdevel.refect;

import java.lang.reflect.Method;

/**
 * 对象和它的一个方法
 */
public class MethodInstance {
	private final Object instance;
	private final Method method;

	public MethodInstance(Object instance, Method method) {
		this.instance = instance;
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}

	public Object invoke(Object[] args) throws Exception {
		return method.invoke(instance, args);
	}
}
