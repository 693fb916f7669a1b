/*
 * Calls the bridges that the biz plugin registers on the "meego" engine, the way Dart would. The
 * test waits for vessel init, preloads the engine through the LKFlutter handler and fetches it
 * back. It then sends each bridge method over FlutterBridgeImpl.CHANNEL with Reply.call and
 * compares the reply with values from ExampleApplication.dependency.
 */
package com.ss.android.meego.plugin;

import static org.junit.Assert.assertEquals;

import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;
import com.example.host.ExampleApplication;
import com.ss.android.lark.flutter.container.FlutterEngineHandler;
import com.ss.android.lark.flutter.container.LKFlutter;
import com.ss.android.lark.flutter.container.api.FlutterBiz;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.Reply;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class BizBridgesTest {

    @Test
    public void dartCallsTheBridgesTheBizPluginRegisters() {
        // Makes sure vessel init has completed before the engine is preloaded.
        VesselManager.getInstance().ensureVesselInitCompleted();
        LKFlutter.get().getFlutterEngineHandler().preloadEngine(RuntimeEnvironment.getApplication(), FlutterBiz.getMeego());
        FlutterEngine engine = FlutterEngineHandler.getEngine(FlutterBiz.getMeego());
        String bridge = FlutterBridgeImpl.CHANNEL;

        // MGApp answers with a fixed map built from host values: plugin version, language, device
        // id and ttEnv.
        assertEquals(Map.of("pluginVersion", "1.0.0", "language", "en_US", "deviceId", "example-device", "ttEnv", ""),
                Reply.call(engine, bridge, "MGApp", null).value);
        // MGAccount returns the host's user info as a map, so the two must compare equal entry by
        // entry.
        assertEquals(ExampleApplication.dependency.getLarkUserInfo().toMap(),
                Reply.call(engine, bridge, "MGAccount", null).value);
        // With a url, MGBindingGroup answers true and passes the url to the host's native routing;
        // without one it answers false and routes nothing, which is why the list holds a single
        // entry.
        assertEquals(true, Reply.call(engine, bridge, "MGBindingGroup", Map.of("url", "lark://group/1")).value);
        assertEquals(false, Reply.call(engine, bridge, "MGBindingGroup", Map.of()).value);
        assertEquals(List.of("lark://group/1"), ExampleApplication.dependency.nativeRoutes);
        // Unknown bridge names get notImplemented, not an error.
        assertEquals("notImplemented", Reply.call(engine, bridge, "MGOther", null).kind);
    }
}
