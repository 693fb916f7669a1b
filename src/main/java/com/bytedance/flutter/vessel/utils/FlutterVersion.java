/*
 * Looks each fact up by its own key in the host's common app info; a missing key gives the string
 * unknown, never null, so callers can show the result as it is.
 */
package com.bytedance.flutter.vessel.utils;

/**
 * The Flutter SDK the Dart code was built with, as its build records it in the app's
 * flutter_version (from the host's app info); "unknown" when not recorded.
 */
public class FlutterVersion {

    private static String get(String key) {
        // Looked up on every call; nothing is cached in this class.
        String value = com.bytedance.flutter.vessel.VesselEnvironment.getCommonAppInfo().get(key);
        return value == null ? "unknown" : value;
    }

    public static String getFlutterChannel() {
        return get("flutter_channel");
    }

    public static String getDartSdkVersion() {
        return get("dart_sdk_version");
    }

    public static String getFrameworkCommitDate() {
        return get("framework_commit_date");
    }

    public static String getFrameworkRevision() {
        return get("framework_revision");
    }

    public static String getFrameworkVersion() {
        return get("framework_version");
    }
}
