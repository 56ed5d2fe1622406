/*
 * Calls a public method by name through reflection and returns its result, or null when the target
 * is null or the call fails; the no-argument form drops failures silently and the one-argument
 * form logs them.
 */
package com.dalravel.util;

import java.lang.reflect.Method;

public class Apply {
	public static Object apply(Object obj, String method) {
		Object o = null;
		if (obj != null) {
			Class c = obj.getClass();
			try {
				Method m = c.getMethod(method);
				o = m.invoke(obj);
			} catch (Exception e) {
			}
		}
		return o;
	}

	public static Object apply(Object obj, String method, Object arg0) {
		Object o = null;
		if (obj != null) {
			Class c = obj.getClass();
			try {
				// The lookup uses the argument's exact runtime class, so a method declared with a
				// supertype or primitive parameter is not found and the call returns null.
				Method m = c.getMethod(method, new Class[] { arg0.getClass() });
				o = m.invoke(obj, arg0);
			} catch (Exception e) {
				Log.e("APPLY", "apply failed: ", e);
			}
		}
		return o;
	}
}
