// Stand-in for the vendor APM SDK's "ensure" reports: logs them.
package com.bytedance.services.apm.api;

import android.util.Log;

public final class EnsureManager {
    private EnsureManager() {
    }

    public static void ensureNotReachHere(Throwable throwable, String message) {
        Log.e("EnsureManager", message, throwable);
    }
}
