/*
 * A single init call that receives the application together with the adapter and options for the
 * dynamic packages.
 */
package com.bytedance.flutter.vessel.host.api;

import android.app.Application;

import com.bytedance.flutter.vessel.dynamic.BaseDynamicAdapter;
import com.bytedance.flutter.vessel.dynamic.DynamicOption;

/**
 * Vessel's own dynamic-package service, assembled with an adapter and options.
 */
public interface IVesselDynamicService {

    void init(Application application, BaseDynamicAdapter adapter, DynamicOption option);
}
