/*
 * Receives a context, a schema and parameters whenever Dart requests a native route.
 */
package com.bytedance.flutter.vessel.route;

import android.content.Context;

import java.util.Map;

/**
 * Opens the native pages that Flutter routes ask for.
 */
public interface INativeRouteHandler {

    void handleNativeRoute(Context context, String schema, Map<String, Object> params);
}
