/*
 * Dependency name with optional version bounds; fromJson leaves absent or unparsable bounds null.
 */
package com.bytedance.flutter.dynamicart.manage;

public class PluginDependency {
    public String name;
    public DartVersion minVersion;
    public DartVersion maxVersion;
}
