package com.bytedance.flutter.vessel.dynamic;

/**
 * Options of the dynamic packages, handed to the dynamic service.
 */
public class DynamicOption {
}
