// Stand-in for the vendor utility library's logger: writes to android.util.Log.
package com.bytedance.common.utility;

public final class Logger {
    private Logger() {
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
