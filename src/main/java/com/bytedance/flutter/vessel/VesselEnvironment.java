/*
 * Holds process-wide static settings: two volatile switches, the context stored by init, and a
 * string map of host app info merged by addCommonAppInfo. The getters parse that map on every
 * call, so they see whatever was added last. isApkDebuggable returns false until init has run.
 */
package com.bytedance.flutter.vessel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings of the Vessel container.
 */
public class VesselEnvironment {

    /** 0: the default renderer; 1: GL functor rendering; the loader gets it as a shell argument. */
    public static volatile int glFunctorRenderingMode = 0;

    /** Whether a preloaded engine may defer its entrypoint while the main looper is busy. */
    public static volatile boolean enableDelayPreCreateEngine = false;

    /**
     * A later addCommonAppInfo overwrites the same keys. getCommonAppInfo returns this map itself,
     * so callers can change it directly.
     */
    private static final Map<String, String> sCommonAppInfo = new HashMap<>();
    private static Context sContext;

    /** Keeps the application context; its debuggable flag is read from it. */
    public static void init(Context context) {
        // Prefers the application context, so a shorter-lived context passed in is not kept for
        // the life of the process.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Adds the host's app info (e.g. plugin_version, base_api_url); null adds nothing. */
    public static void addCommonAppInfo(Map<String, String> appInfo) {
        if (appInfo != null) {
            sCommonAppInfo.putAll(appInfo);
        }
    }

    public static Map<String, String> getCommonAppInfo() {
        return sCommonAppInfo;
    }

    /** The host's plugin_version as a number, or 0. */
    public static int getPluginVersionCode() {
        try {
            // A missing key also ends up in the catch, because parseInt(null) throws
            // NumberFormatException. For example, "12" gives 12 and "1.2" gives 0.
            return Integer.parseInt(sCommonAppInfo.get("plugin_version"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 64 or 32: the bitness of the host process. */
    public static int getHostAbiBit() {
        // Reflects the running process rather than the device, so a 32-bit process on a 64-bit
        // device reports 32.
        return Process.is64Bit() ? 64 : 32;
    }

    public static boolean isApkDebuggable() {
        return sContext != null && (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The base URL of the host's API, from app info base_api_url, or "". */
    public static String getBaseApiUrl() {
        String url = sCommonAppInfo.get("base_api_url");
        return TextUtils.isEmpty(url) ? "" : url;
    }
}
