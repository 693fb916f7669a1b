/*
 * Holds container helpers: the host dependency, looked up through ApiUtils on every call, and
 * elapsed wall-clock time.
 */
package com.ss.android.lark.flutter.container.api;

import com.ss.android.lark.utils.ApiUtils;

/**
 * Shared helpers of the container.
 */
public final class LKFlutterUtils {

    private LKFlutterUtils() {
    }

    /** The host's dependency, from its service locator. */
    public static ILKFlutterDependency getDep() {
        return ApiUtils.getApi(ILKFlutterDependency.class);
    }

    /** Milliseconds from startTime (System.currentTimeMillis) to now. */
    public static long deltaTime(long startTime) {
        // A startTime taken 1500 ms ago gives 1500.
        return System.currentTimeMillis() - startTime;
    }
}
