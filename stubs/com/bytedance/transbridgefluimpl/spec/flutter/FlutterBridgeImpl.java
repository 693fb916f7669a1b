// Stand-in for the vendor bridge library's Flutter bridge: it answers Dart's call of a global bridge
// method on the engine's channel CHANNEL (the method call's name is the bridge method's, its arguments
// the params; an unknown name answers notImplemented). It records the page (activity and view) its
// bridge methods act on, or that they act globally, and the global methods handed to it.
package com.bytedance.transbridgefluimpl.spec.flutter;

import android.app.Activity;
import android.view.View;

import com.bytedance.transbridge.core.IBridgeMethod;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterBridgeImpl {
    public static final String CHANNEL = "bridge_method";
    private static final Map<String, Object> globalMethods = new ConcurrentHashMap<>();

    private final BinaryMessenger messenger;
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private WeakReference<View> view = new WeakReference<>(null);
    private boolean global;

    public FlutterBridgeImpl(BinaryMessenger messenger) {
        this.messenger = messenger;
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
            Object method = globalMethods.get(call.method);
            try {
                if (method instanceof Class) {
                    method = ((Class<?>) method).getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                result.error("error", e.toString(), null);
                return;
            }
            if (method instanceof IBridgeMethod) {
                ((IBridgeMethod) method).call(call.arguments(), result::success);
            } else {
                result.notImplemented();
            }
        });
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
