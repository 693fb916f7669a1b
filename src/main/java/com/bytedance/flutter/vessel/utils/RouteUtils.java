/*
 * Appends the owner's identity hash in hex: route home with hash 0x1f2e gives home#1f2e.
 */
package com.bytedance.flutter.vessel.utils;

/**
 * Route names.
 */
public class RouteUtils {

    /** A name for this opening of route by owner, unique in the process. */
    public static String getUniqueRouteName(String route, Object owner) {
        return route + "#" + Integer.toHexString(System.identityHashCode(owner));
    }
}
