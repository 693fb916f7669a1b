/*
 * Looks methods up from a class through its superclasses and calls them, turning every lookup or
 * call failure into a null result.
 */
package com.bytedance.flutter.vessel.utils;

import java.lang.reflect.Method;

/**
 * Reflection helpers that return null instead of throwing.
 */
public class ReflectUtils {

    /** The public or declared method, made accessible, or null. */
    public static Method getMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod sees private members but not inherited ones, hence the walk
                // up; the match nearest to clazz wins, and interfaces are not searched.
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * Calls the method on receivers[0] (a static method when receivers is empty or holds null) with
     * args; returns its result, or null when it is missing or throws.
     */
    public static Object invokeMethod(Class<?> clazz, String name, Class<?>[] parameterTypes, Object[] args,
                                      Object[] receivers) {
        Method method = getMethod(clazz, name, parameterTypes);
        if (method == null) {
            return null;
        }
        try {
            Object receiver = receivers == null || receivers.length == 0 ? null : receivers[0];
            return method.invoke(receiver, args);
        } catch (Exception e) {
            // Exceptions thrown by the method itself end here too, so null cannot be told apart
            // from a method that returned null or is void.
            return null;
        }
    }
}
