/*
 * Checks the one-time start-up that LKFlutter performs when ExampleApplication launches, and the
 * native-route channel it wires up. The first test idles the main looper so that start-up work
 * posted there has run. It then inspects the Flutter loader settings, the Vessel services, the
 * crash tags, Fresco and the single APM event recorded. A second init call must change nothing,
 * which the unchanged initTag and the event count of 1 show.
 */
package com.ss.android.lark.flutter.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.apm.ApmAgent;
import com.bytedance.crash.Npth;
import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostAlogService;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;
import com.bytedance.flutter.vessel.host.api.monitor.IHostTrackService;
import com.example.host.ExampleApplication;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.ss.android.lark.flutter.container.vessel.service.AlogServiceImpl;
import com.ss.android.lark.flutter.container.vessel.service.MonitorServiceImpl;
import com.ss.android.lark.flutter.container.vessel.service.TrackServiceImpl;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugins.Reply;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ContainerInitTest {

    @Test
    public void initFromTheStartSetsUpVesselAndFresco() {
        ShadowLooper.idleMainLooper();
        FlutterLoader.Settings settings = FlutterInjector.instance().flutterLoader().getSettings();
        assertEquals("MeegoModuleContainer", settings.getLogTag());
        assertNotNull(settings.getMonitorCallback());
        assertNotNull(settings.getExecutor());

        assertEquals(0, VesselEnvironment.glFunctorRenderingMode);
        // optInt falls back to -1, so a missing render_mode fails this check rather than passing
        // as 0.
        assertEquals(0, ApmAgent.getEvents("meego_flutter_gl_functor").get(0).parts[0].optInt("render_mode", -1));
        assertTrue(VesselServiceRegistry.getService(IHostTrackService.class) instanceof TrackServiceImpl);
        assertTrue(VesselServiceRegistry.getService(IHostMonitorService.class) instanceof MonitorServiceImpl);
        assertTrue(VesselServiceRegistry.getService(IHostAlogService.class) instanceof AlogServiceImpl);
        assertTrue(Npth.getTags().containsKey("flutter_framework_version"));
        assertTrue(Fresco.hasBeenInitialized());

        // The repeated init is ignored: initTag keeps the value from the first call, and no second
        // gl functor event is logged.
        LKFlutter.get().init("again");
        assertEquals("example", LKFlutter.initTag);
        assertEquals(1, ApmAgent.getEvents("meego_flutter_gl_functor").size());
    }

    @Test
    public void nativeRouteFromDartReachesTheHost() {
        FlutterEngine engine = Reply.engine();
        // openNativeRoute answers true and passes the schema to the host dependency, which records
        // it in nativeRoutes.
        Reply reply = Reply.call(engine, "vessel_route", "openNativeRoute",
                Map.of("schema", "lark://chat/1", "params", Map.of()));
        assertEquals(true, reply.value);
        assertEquals("lark://chat/1", ExampleApplication.dependency.nativeRoutes.get(0));
    }
}
