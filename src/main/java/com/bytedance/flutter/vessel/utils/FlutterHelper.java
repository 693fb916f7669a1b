/*
 * Answers questions about the running Flutter engine and the debug setup, mostly through
 * reflection or shared preferences, and invokes the app's GeneratedPluginRegistrant through
 * ReflectUtils. Because it uses reflection, it copes with engines and apps that lack a class or
 * method: missing pieces yield false, an empty string or no call, not an exception. Debug-related
 * answers depend on the APK being debuggable, as VesselEnvironment reports it.
 */
package com.bytedance.flutter.vessel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.VesselManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Facts about the Flutter engine in use, and the app's generated plugin registrant.
 */
public class FlutterHelper {
    /**
     * Looked up by name at run time, so an app without this class still works; registration is
     * then skipped.
     */
    private static final String REGISTRANT = "io.flutter.plugins.GeneratedPluginRegistrant";

    /** Calls the app's GeneratedPluginRegistrant.registerWith(registry), when it has one. */
    public static void callGeneratedPluginRegistrant(PluginRegistry registry) {
        callRegistrant(new Class[]{PluginRegistry.class}, new Object[]{registry});
    }

    /** Calls the app's GeneratedPluginRegistrant.registerWith(engine, registry), when it has one. */
    public static void callGeneratedPluginRegistrant(FlutterEngine engine, PluginRegistry registry) {
        callRegistrant(new Class[]{FlutterEngine.class, PluginRegistry.class}, new Object[]{engine, registry});
    }

    private static void callRegistrant(Class<?>[] types, Object[] args) {
        try {
            // The parameter types must match exactly, so each helper reaches only its own form of
            // registerWith; errors thrown inside it are swallowed by ReflectUtils and come back as
            // null.
            ReflectUtils.invokeMethod(Class.forName(REGISTRANT), "registerWith", types, args, null);
        } catch (ClassNotFoundException ignored) {
        }
    }

    /** Debug mode is on in a debuggable app whose flutter_config enables it. */
    public static boolean isFlutterDebugModeEnable() {
        Context context = VesselManager.getInstance().getContext();
        // False before VesselManager has a context, and in any non-debuggable APK, whatever the
        // preference says.
        if (context == null || !VesselEnvironment.isApkDebuggable()) {
            return false;
        }
        return context.getSharedPreferences(VesselManager.FLUTTER_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(VesselManager.FLUTTER_DEBUG_ENABLE, false);
    }

    /** Forgets when the engine last extracted its assets, so they are extracted again. */
    public static void resetFlutterAssetsTimestamp() {
        Context context = VesselManager.getInstance().getContext();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("flutter_shared_pref", Context.MODE_PRIVATE);
            // apply() writes the removal to disk in the background, and this returns without
            // waiting for it.
            preferences.edit().remove("flutter_assets_timestamp").apply();
        }
    }

    /** The engine's revision, from its build; "" when unknown. */
    public static String getEngineRevision() {
        Object revision = ReflectUtils.invokeMethod(FlutterJNI.class, "getEngineRevision", new Class[0], new Object[0], null);
        return revision == null ? "" : revision.toString();
    }

    /** Whether the engine loads its Dart code from downloaded packages. */
    public static boolean isDynamicEngine() {
        // Only checks that updateNative(String) exists on FlutterJNI or a superclass; the method
        // is never called here.
        return ReflectUtils.getMethod(FlutterJNI.class, "updateNative", new Class[]{String.class}) != null;
    }

    /** Whether the engine runs precompiled (AOT) Dart code: every engine but a debug one. */
    public static boolean isPrecompiledEngine() {
        return !VesselEnvironment.isApkDebuggable();
    }
}
