/*
 * Static wrappers over android.util.Log: log writes at info level, error at error level, and the
 * one-argument log uses the DynamicArt tag.
 */
package com.bytedance.flutter.dynamicart.log;

import android.util.Log;

/**
 * The dynamic-plugin manager's log.
 */
public class Logger {
    private static final String TAG = "DynamicArt";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
