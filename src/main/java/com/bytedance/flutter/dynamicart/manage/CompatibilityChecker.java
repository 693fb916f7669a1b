/*
 * Answers three yes/no questions about a PluginInfo: whether the running host version lies within
 * the plugin's declared app version bounds, whether the plugin's own version lies in the range the
 * host configured for that plugin name, and whether every declared dependency is present among the
 * host's Dart versions and in range. Each check returns false for a null info. The two maps given
 * to the constructor are only read here.
 */
package com.bytedance.flutter.dynamicart.manage;

import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.log.Logger;

import java.util.Map;

/**
 * 插件兼容性检查相关功能
 */

class CompatibilityChecker {

    private Map<String, IntPair> versionRanges;

    private Map<String, DartVersion> dartVersions;

    CompatibilityChecker(Map<String, IntPair> versionRanges, Map<String, DartVersion> dartVersions) {
        this.versionRanges = versionRanges;
        this.dartVersions = dartVersions;
    }

    /**
     * 检查宿主版本是否在插件支持的版本范围内
     */
    boolean isHostVersionSupported(PluginInfo info) {
        if (info == null) return false;

        int hostVersion = DynamicArt.getInstance().getHostVersion();
        return info.minAppVersion <= hostVersion && hostVersion <= info.maxAppVersion;
    }

    /**
     * 检查指定插件版本是否在宿主配置的支持范围内
     */
    boolean isPluginVersionSupported(PluginInfo info) {
        if (info == null) return false;

        IntPair pair = versionRanges.get(info.pluginName);
        // A plugin with no configured range is accepted. Bounds are inclusive, so range (2, 5)
        // accepts versions 2 through 5.
        if (pair == null) return true;

        return info.pluginVersion <= pair.second && info.pluginVersion >= pair.first;
    }

    /**
     * 检查当前使用的Dart各个依赖库的版本是否满足插件要求
     */
    boolean dependenciesSatisfied(PluginInfo info) {
        if (info == null) return false;

        if (info.dependencies.isEmpty()) return true;

        // A plugin with dependencies is rejected outright when the host knows no Dart versions. A
        // missing or out-of-range dependency stops the loop at the first failure.
        if (dartVersions.isEmpty()) return false;

        for (PluginDependency dependency : info.dependencies) {
            DartVersion version = dartVersions.get(dependency.name);
            if (version == null || !version.isInRange(dependency.minVersion, dependency.maxVersion)) {
                Logger.log("插件不满足宿主依赖：" + dependency.name);
                DynamicArt.getInstance().getLogger().log("插件不满足宿主依赖：" + info.pluginName+"|"+info.pluginVersion+"|"+dependency.name);
                return false;
            }
        }

        return true;
    }

}
