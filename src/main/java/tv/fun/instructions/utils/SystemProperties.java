/*
 * Reads an Android system property by reflectively calling the static get(String) method of
 * android.os.SystemProperties.
 */
package tv.fun.instructions.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemProperties {
    public static String getSystemProperty(Context context, String key) {
        String result = "";
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");

            //参数类型
            Class<?>[] paramTypes = { String.class };
            Method get = systemProperties.getMethod("get", paramTypes);

            //参数
            Object[] params = { new String(key) };
            // The receiver argument is ignored because get is static.
            result = (String) get.invoke(systemProperties, params);
        } catch (IllegalArgumentException iae) {
            // Only argument errors propagate; every other exception is swallowed below, and the
            // initial result is returned.
            throw iae;
        } catch (Exception e) {

        }
        return result;
    }
}
