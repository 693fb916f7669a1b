package com.bytedance.flutter.vessel.dynamic;

/**
 * Adapts the dynamic (downloadable) Flutter packages to a host; handed to the dynamic service.
 */
public class BaseDynamicAdapter {
}
