// Stand-in for the host app's view helper.
package com.ss.android.lark.utils;

import android.app.Activity;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
