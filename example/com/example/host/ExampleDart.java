/*
 * Stands in for a Dart app each time an engine runs it. It installs handlers on three channels,
 * logs every incoming call in received, and then calls routeChannelReady on the route channel.
 * Only navigateTo and showPage on the route channel return true and report a first frame;
 * everything else returns null.
 */
package com.example.host;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartSide;

import java.util.ArrayList;
import java.util.List;

/**
 * The example's Dart app, as far as the platform sees it: when an engine runs it, it answers the route
 * channel (navigateTo and showPage succeed, and the pushed page draws its first frame), says the
 * channel is ready, and notes what the platform sends it.
 */
public class ExampleDart implements DartExecutor.DartProgram {
    /** What the platform sent to Dart: "channel method arguments", oldest first. */
    public final List<String> received = new ArrayList<>();

    @Override
    public void run(DartSide dart, DartExecutor.DartEntrypoint entrypoint) {
        // One entry per run, added before any channel traffic is logged.
        received.add("run " + entrypoint.dartEntrypointFunctionName);
        // For navigateTo and showPage, the handler answers true first and then reports the first
        // frame. Any other method answers null, so the platform never sees notImplemented on this
        // channel.
        dart.setMethodCallHandler("vessel_route", (call, result) -> {
            received.add("vessel_route " + call.method + " " + call.arguments);
            if ("navigateTo".equals(call.method) || "showPage".equals(call.method)) {
                result.success(true);
                dart.reportFirstFrame();
            } else {
                result.success(null);
            }
        });
        // These two channels only log the call and answer null. The loop variable is effectively
        // final in each iteration, which lets the lambda capture it.
        for (String channel : new String[]{"flutter/navigation", "meego_biz_plugin"}) {
            dart.setMethodCallHandler(channel, (call, result) -> {
                received.add(channel + " " + call.method + " " + call.arguments);
                result.success(null);
            });
        }
        // Sent only after all handlers are installed. A successful reply adds nothing to received;
        // an error adds its code, and notImplemented adds a fixed line.
        dart.invokeMethod("vessel_route", "routeChannelReady", null, new io.flutter.plugin.common.MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                received.add("routeChannelReady failed " + errorCode);
            }

            @Override
            public void notImplemented() {
                received.add("routeChannelReady not implemented");
            }
        });
    }
}
