/*
 * A single static entry point that passes the context straight to VesselEnvironment.init and keeps
 * nothing itself.
 */
package com.bytedance.flutter;

import android.content.Context;

import com.bytedance.flutter.vessel.VesselEnvironment;

/**
 * Prepares Vessel's environment before the host services are registered.
 */
public class VesselEnvironmentInitializer {

    public static void init(Context context) {
        VesselEnvironment.init(context);
    }
}
