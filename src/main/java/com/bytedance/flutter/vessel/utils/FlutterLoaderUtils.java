/*
 * Returns the loader from FlutterInjector's process-wide instance, so all callers share one
 * loader.
 */
package com.bytedance.flutter.vessel.utils;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

/**
 * The process's Flutter loader.
 */
public class FlutterLoaderUtils {

    public static FlutterLoader getFlutterLoader() {
        return FlutterInjector.instance().flutterLoader();
    }
}
