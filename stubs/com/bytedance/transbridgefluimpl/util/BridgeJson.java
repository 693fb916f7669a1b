// Stand-in for the vendor bridge library's shared Gson.
package com.bytedance.transbridgefluimpl.util;

import com.google.gson.Gson;

public final class BridgeJson {
    private static final Gson GSON = new Gson();

    private BridgeJson() {
    }

    public static Gson getInstance() {
        return GSON;
    }
}
