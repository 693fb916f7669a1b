/*
 * Looks up a drawable resource id for a resource name, first by reading the `drawable` nested
 * class of a package's `R` class through reflection, then by calling a fallback helper class
 * loaded by name. `getDrawableId` tries the reflective path and falls back only when it yields no
 * positive id. All state is static and shared by every caller: caches of found ids, the resolved
 * `drawable` classes, and the fallback class and method.
 */
package com.bytedance.flutter.vessel.impl.image;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ImageHelper {
    private static Class clz;
    private static Method method;
    private static HashMap<String, Integer> drawableMap = new HashMap<>();
    private static HashMap<String, Integer> cacheDrawable = new HashMap<>();
    private static HashMap<String, Class> cacheClass = new HashMap<>();
    private static boolean isFind = false;

    /**
     * Returns a positive id, or -1 when neither route finds the name. Positive results of the
     * fallback are cached in drawableMap.
     */
    public static int getDrawableId(String packageName, String resName) {
        int id = getDrawableByReflection(packageName, resName);
        if (id > 0) {
            return id;
        }
        if (drawableMap.containsKey(resName)) {
            return drawableMap.get(resName);
        }
        // isFind is set before the lookup, so a failed load of the fallback class is never
        // retried; clz and method then stay null and every later miss returns -1.
        if (!isFind) {
            try {
                isFind = true;
                clz = Class.forName("com.bytedance.flutter.defaultimage.ImageHelper");
                method = clz.getMethod("getDrawableId", String.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int ret = -1;
        if (clz != null && method != null) {
            try {
                ret = (int) method.invoke(clz, resName);
                if (ret > 0) {
                    drawableMap.put(resName, ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ret;
    }

    private static int getDrawableByReflection(String packageName, String resName) {
        // The cache is keyed by resource name alone, not by package. Ids are cached once read, but
        // failed lookups are not, so they are retried on every call.
        if (cacheDrawable.containsKey(resName)) {
            return cacheDrawable.get(resName);
        }
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(resName)) {
            return -1;
        }
        Class mClass = null;
        int id = -1;
        String packageR = packageName + ".R";
        // The package's `drawable` class is cached only when found.
        if (cacheClass.containsKey(packageR)) {
            mClass = cacheClass.get(packageR);
        } else {
            try {
                Class<?>[] clazzes = Class.forName(packageR).getDeclaredClasses();
                for (Class<?> clazz: clazzes) {
                    if (clazz != null && "drawable".equals(clazz.getSimpleName())) {
                        mClass = clazz;
                        cacheClass.put(packageR, mClass);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mClass != null) {
            try {
                Field field = mClass.getField(resName);
                id = field.getInt(mClass);
                cacheDrawable.put(resName, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }
}
