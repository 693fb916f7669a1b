/*
 * Creates one bridge per engine from the registrar's messenger and publishes the holder through
 * the registrar. Code that holds that engine's plugin registry can then reach the bridge through
 * getFlutterBridge.
 */
package com.bytedance.flutter.vessel.bridge;

import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Vessel's plugin of one engine: it holds the engine's bridge.
 */
public class VesselPluginHolder {
    static final String KEY = VesselPluginHolder.class.getName();

    private final FlutterBridgeImpl mFlutterBridge;

    private VesselPluginHolder(PluginRegistry.Registrar registrar) {
        mFlutterBridge = new FlutterBridgeImpl(registrar.messenger());
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        // The holder is published rather than returned, so callers reach it only through the
        // registry's published value.
        registrar.publish(new VesselPluginHolder(registrar));
    }

    public FlutterBridgeImpl getFlutterBridge() {
        return mFlutterBridge;
    }
}
