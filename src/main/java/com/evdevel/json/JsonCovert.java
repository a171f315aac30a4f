/*
 * Converts one named member of a JSON request parameter to the Java type a reflective call
 * expects.
 */
package com.evdevel.json;

import atg.taglib.json.util.JSONException;
import atg.taglib.json.util.JSONObject;

import java.lang.reflect.Type;

/**
 * 取出JSON参数中的一个成员，转换为方法参数的类型
 */
public class JsonCovert {

	public static Object covert(Type type, Object params, String name) throws JSONException {
		// A parameter that is not a JSONObject is parsed from its string form. With type int and
		// params {"id":3}, asking for id returns Integer 3.
		JSONObject object = params instanceof JSONObject ? (JSONObject) params : new JSONObject(params.toString());
		if (type == int.class || type == Integer.class) {
			return object.getInt(name);
		} else if (type == long.class || type == Long.class) {
			return object.getLong(name);
		} else if (type == double.class || type == Double.class) {
			return object.getDouble(name);
		} else if (type == float.class || type == Float.class) {
			// Floats are read as double, then narrowed.
			return (float) object.getDouble(name);
		} else if (type == boolean.class || type == Boolean.class) {
			return object.getBoolean(name);
		} else if (type == String.class) {
			return object.getString(name);
		}
		return object.get(name);
	}
}
