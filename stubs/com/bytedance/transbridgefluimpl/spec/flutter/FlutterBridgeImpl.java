// Stand-in for the vendor bridge library's Flutter bridge: it dispatches no calls. It records the page
// (activity and view) its bridge methods act on, or that they act globally, and the global methods
// handed to it.
package com.bytedance.transbridgefluimpl.spec.flutter;

import android.app.Activity;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterBridgeImpl {
    private static final Map<String, Object> globalMethods = new ConcurrentHashMap<>();

    private final BinaryMessenger messenger;
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private WeakReference<View> view = new WeakReference<>(null);
    private boolean global;

    public FlutterBridgeImpl(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public static void registerGlobalMethod(String name, Object method) {
        globalMethods.put(name, method);
    }

    public static Map<String, Object> getGlobalMethods() {
        return globalMethods;
    }

    /** Bridge calls act on this page. */
    public void delegate(Activity activity, View view) {
        this.activity = new WeakReference<>(activity);
        this.view = new WeakReference<>(view);
        this.global = false;
    }

    /** Bridge calls act on no page. */
    public void delegateGlobal() {
        this.activity = new WeakReference<>(null);
        this.view = new WeakReference<>(null);
        this.global = true;
    }

    public Activity getActivity() {
        return activity.get();
    }

    public View getView() {
        return view.get();
    }

    public boolean isGlobal() {
        return global;
    }
}
