/*
 * Drives the Java heap pressure callback at three rising use rates against an open page on the
 * "meego" engine, and checks the staged response. reachTop fakes the heap rate, fires
 * MemoryCallbackManager's reach-top dispatch and drains the main looper. releases counts the
 * releaseBizMemory calls that the fake Dart side recorded. After 0.5 and 0.85 one release has
 * happened and the page stays. At 0.95 the page finishes, and once it is destroyed its engine goes
 * too. Each dispatch is reported as a meego_reach_memory event.
 */
package com.ss.android.lark.flutter.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.apm.ApmAgent;
import com.bytedance.flutter.vessel.route.v2.FlutterEngineManager;
import com.example.host.ExampleActivity;
import com.example.host.ExampleApplication;
import com.ss.android.lark.monitor.callback.MemoryCallbackManager;
import com.ss.android.lark.monitor.memory.MemoryInfoUtil;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LowMemoryTest {

    /**
     * Only exact matches count, so a call with arguments or on another channel is left out; the
     * received log is a static list on ExampleApplication.
     */
    private static long releases() {
        return ExampleApplication.dart.received.stream().filter(l -> l.equals("meego_biz_plugin releaseBizMemory null")).count();
    }

    /**
     * The rate is set before the dispatch, because the reported event carries it; draining the
     * looper lets posted work run before the caller asserts.
     */
    private static void reachTop(float rate) {
        MemoryInfoUtil.setJavaHeapUsedRate(rate);
        MemoryCallbackManager.getInstance().dispatchJavaMemoryReachTop();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void heapPressureReleasesMemoryThenClosesPagesAndEngines() {
        ActivityController<ExampleActivity> page = Pages.open("/meego/home", false);
        FlutterEngine engine = FlutterEngineManager.getInstance().getEngine("meego");

        reachTop(0.5f);
        reachTop(0.85f);
        assertEquals(1, releases());
        assertFalse(page.get().isFinishing());

        // The release count stays at 1 after this step, so the highest stage closes the page
        // instead of releasing again.
        reachTop(0.95f);
        assertTrue(page.get().isFinishing());
        // Finishing alone does not destroy the activity; the controller must run the rest of the
        // lifecycle before the engine can be let go.
        page.pause().stop().destroy();
        // One second of fake time is enough here, unlike the 60 seconds MeegoPageTest needs after
        // a normal close.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(engine.isDestroyed());
        assertEquals(1, releases());

        // One event per dispatch, three in all; the last one carries the 0.95 rate and the process
        // flags.
        assertEquals(3, ApmAgent.getEvents("meego_reach_memory").size());
        JSONObject last = ApmAgent.getEvents("meego_reach_memory").get(2).parts[0];
        assertEquals(0.95, last.optDouble("java_heap_use_rate"), 0.001);
        // The default true makes a missing key fail; this app is not set up as a low device.
        assertFalse(last.optBoolean("is_low_device", true));
        assertTrue(last.optBoolean("is_main_process"));
    }
}
