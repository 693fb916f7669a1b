/*
 * Checks each answer of the plugin on the lark_flutter_dock_plugin channel against a host
 * dependency that the test fills in. The dependency is registered with ApiUtils and an engine is
 * built. Each method name is then called through Reply, and the reply's value, code, message or
 * kind is compared with what the dependency holds. Malformed and unknown calls are covered as
 * well: a missing keys argument gives an error reply, and an unknown method gives notImplemented.
 */
package com.example.dock;

import static org.junit.Assert.assertEquals;

import com.example.host.ExampleDependency;
import com.ss.android.lark.flutter.container.api.ILKFlutterDependency;
import com.ss.android.lark.utils.ApiUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.Reply;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LarkDockPluginTest {

    @Test
    public void answersFromTheHostDependency() {
        ExampleDependency dep = new ExampleDependency();
        dep.enabledFeatures.add("fg.on");
        dep.settings.put("a", "1");
        dep.lowDevice = true;
        dep.netProxy = "127.0.0.1:8888";
        // Registered before any call, so that answers such as the net proxy string and the
        // low-device flag come from the values set just above.
        ApiUtils.registerApi(ILKFlutterDependency.class, dep);
        FlutterEngine engine = Reply.engine();
        String channel = "lark_flutter_dock_plugin";

        assertEquals(Map.of("userId", "7001", "tenantId", "1", "name", "Example User"),
                Reply.call(engine, channel, "getLarkUserInfo", null).value);
        assertEquals(true, Reply.call(engine, channel, "isFeatureGatingEnabled", Map.of("fgKey", "fg.on")).value);
        assertEquals(false, Reply.call(engine, channel, "isFeatureGatingEnabled", Map.of("fgKey", "fg.off")).value);
        // Only keys the dependency holds come back: "b" was never put, so the map holds just "a".
        assertEquals(Map.of("a", "1"), Reply.call(engine, channel, "getSettings", Map.of("keys", List.of("a", "b"))).value);
        // Without a keys argument the call does not return an empty map; it fails with code error
        // and message FetchSettingsException.
        Reply failed = Reply.call(engine, channel, "getSettings", Map.of());
        assertEquals("error", failed.code);
        assertEquals("FetchSettingsException", failed.message);
        assertEquals("1.0.0", Reply.call(engine, channel, "getPluginVersion", null).value);
        assertEquals("example-device", Reply.call(engine, channel, "getDeviceId", null).value);
        assertEquals(true, Reply.call(engine, channel, "isLowDevice", null).value);
        assertEquals("en_US", Reply.call(engine, channel, "getLanguage", null).value);
        assertEquals("", Reply.call(engine, channel, "getTTEnv", null).value);
        assertEquals("127.0.0.1:8888", Reply.call(engine, channel, "getNetProxy", null).value);
        assertEquals(false, Reply.call(engine, channel, "getUsePpe", null).value);
        assertEquals(false, Reply.call(engine, channel, "openViaFlutterWebIfNeeded",
                Map.of("biz", "meego", "innerRoute", "/home")).value);
        assertEquals("notImplemented", Reply.call(engine, channel, "other", null).kind);
    }
}
