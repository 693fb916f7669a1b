package com.bytedance.flutter.dynamicart;

import com.bytedance.flutter.vessel.dynamic.BaseDynamicAdapter;

/**
 * The dynamic adapter Vessel assembles; a host interceptor may adjust it.
 */
public class VesselDynamicAdapter extends BaseDynamicAdapter {
}
