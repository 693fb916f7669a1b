/*
 * Does no boosting: initialize only records whether it got a non-null context, and a later call
 * with null clears that again.
 */
package com.bytedance.flutter.vessel.utils;

import android.content.Context;

/**
 * CPU boosting while engines start. No boost is available on a device without the vendor's
 * performance service, so it is only recorded that the host asked for it.
 */
public class CpuBoostUtils {
    private static boolean sInitialized;

    public static void initialize(Context context) {
        sInitialized = context != null;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
