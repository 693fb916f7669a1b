// Stand-in for the vendor crash SDK: uploads nothing. It keeps the tags and SDK revisions a crash
// report would carry, and a Dart error report ends unsent (afterUpload(false)).
package com.bytedance.crash;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Npth {
    private static final Map<String, String> tags = new HashMap<>();
    private static final Map<Integer, String> sdks = new HashMap<>();

    private Npth() {
    }

    public static synchronized void addTags(Map<? extends String, ? extends String> extra) {
        tags.putAll(extra);
    }

    public static synchronized Map<String, String> getTags() {
        return new HashMap<>(tags);
    }

    public static synchronized void registerSdk(int sdkId, String version) {
        sdks.put(sdkId, version);
    }

    public static synchronized Map<Integer, String> getSdks() {
        return new HashMap<>(sdks);
    }

    public static void reportDartError(String stack, Map<String, String> context, Map<String, String> customContext,
            IUploadCallback callback) {
        Log.e("Npth", "dart error " + context + "\n" + stack);
        if (callback != null) {
            callback.afterUpload(false);
        }
    }
}
