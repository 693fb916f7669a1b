/*
 * Keeps the registered methods in a concurrent map and forwards them to FlutterBridgeImpl as
 * global methods. registerGlobalMethods sets the handed-on flag and then replays the whole map.
 * Every put after that forwards its method at once, so the order of registering and handing on
 * does not matter.
 */
package com.bytedance.flutter.vessel.bridge;

import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridgefluimpl.models.BridgeMethods;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;

import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bridge methods Dart may call, kept under their namespace: an instance, a class to build one
 * from, or a compose method with its class. The last registration of a namespace wins. Once the
 * global hand-on ran, a registration goes to the bridge at once.
 */
public class VesselBridgeManager {
    private static final Map<String, Object> sMethods = new ConcurrentHashMap<>();
    /**
     * Volatile so that a put on another thread sees the flag as soon as registerGlobalMethods sets
     * it.
     */
    private static volatile boolean sHandedOn;

    private static void put(String namespace, Object method) {
        sMethods.put(namespace, method);
        // The method is stored first, so a put made while the replay loop is running may reach the
        // bridge both here and in the loop.
        if (sHandedOn) {
            FlutterBridgeImpl.registerGlobalMethod(namespace, method);
        }
    }

    public static void register(String namespace, IBridgeMethod bridgeMethod) {
        put(namespace, bridgeMethod);
    }

    public static void register(String namespace, Class<? extends IBridgeMethod> method) {
        put(namespace, method);
    }

    public static void register(String namespace, BridgeMethods.ComposeMethod method,
                                Class<? extends BridgeMethods.ComposeMethod> composeMethodClass) {
        // A non-null instance wins over the class. ConcurrentHashMap rejects null values, so
        // passing null for both throws NullPointerException.
        put(namespace, method != null ? method : composeMethodClass);
    }

    /** Hands every method registered so far to the bridge, for all engines. */
    public static void registerGlobalMethods() {
        // The flag is set before the replay, so a registration made during the loop is forwarded
        // by put instead of being missed.
        sHandedOn = true;
        for (Map.Entry<String, Object> entry : sMethods.entrySet()) {
            FlutterBridgeImpl.registerGlobalMethod(entry.getKey(), entry.getValue());
        }
    }

    /** The holder registered with registry (see VesselPluginHolder.registerWith), or null. */
    public static VesselPluginHolder getVesselPluginHolder(PluginRegistry registry) {
        if (registry == null) {
            return null;
        }
        return registry.valuePublishedByPlugin(VesselPluginHolder.KEY);
    }
}
