/*
 * Compares the package name with Application.getProcessName, an API 28 call, so a process named
 * like pkg:remote does not count as main.
 */
package com.bytedance.flutter.vessel.utils;

import android.app.Application;
import android.content.Context;

/**
 * Which process this is.
 */
public class ProcessUtil {

    /** Whether this is the app's main process (named as its package). */
    public static boolean isInMainProcess(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
