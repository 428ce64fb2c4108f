/*
 * Reads a system property by reflection on SystemProperties.get(String), with the class loaded
 * through the context's class loader.
 */
package com.obrilor.castapp.util;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyReader {
	public static String getSystemProperty(Context context, String key) {
		String value = "";
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			@SuppressWarnings("unchecked")
			Method method = SystemProperties.getMethod("get", String.class);
			Object[] params = new Object[1];

			params[0] = new String(key);
			// get is static, so the class object passed as receiver is ignored; failures other
			// than IllegalArgumentException leave the initial empty value.
			value = (String) method.invoke(SystemProperties, params);

		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
		}
		return value;
	}
}
