package com.bytedance.flutter;

import android.content.Context;

import com.bytedance.flutter.vessel.VesselEnvironment;

/**
 * Prepares Vessel's environment before the host services are registered.
 */
public class x34_a {

    public static void x34_b(Context context) {
        VesselEnvironment.init(context);
    }
}
