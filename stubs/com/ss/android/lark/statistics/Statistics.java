// Stand-in for the host app's event statistics: logs each event.
package com.ss.android.lark.statistics;

import android.util.Log;

import org.json.JSONObject;

public final class Statistics {
    private Statistics() {
    }

    public static void sendEvent(String event, JSONObject params) {
        Log.i("Statistics", event + " " + params);
    }
}
