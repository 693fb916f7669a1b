/*
 * Follows one Meego Flutter engine through FlutterEngineHandler. The engine is preloaded, reused
 * by a page, and kept while that page is open. After the page closes it is released or retained,
 * depending on setEngineAliveForPageDestroy. Pages.open starts an ExampleActivity on a route, and
 * engine_reused=1 in the Dart side's received log proves that the page took the preloaded engine.
 */
package com.ss.android.lark.flutter.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.bytedance.apm.ApmAgent;
import com.bytedance.flutter.vessel.route.v2.DynamicFlutterViewV2;
import com.bytedance.flutter.vessel.route.v2.FlutterEngineManager;
import com.example.basecore.BaseCorePlugin;
import com.example.host.ExampleActivity;
import com.example.host.ExampleApplication;
import com.ss.android.lark.flutter.container.api.FlutterBiz;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.Reply;

import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class EngineHandlerTest {

    @Test
    public void engineHandlerPreloadsReusesAndDestroysOnlyUnusedEngines() {
        FlutterEngineHandler handler = (FlutterEngineHandler) LKFlutter.get().getFlutterEngineHandler();
        // With 0, the engine goes once the page using it is destroyed and the main looper has run.
        handler.setEngineAliveForPageDestroy(0);
        handler.preloadEngine(org.robolectric.RuntimeEnvironment.getApplication(),
                FlutterBiz.getMeego());
        assertTrue(handler.hasEngine(FlutterBiz.getMeego()));

        ActivityController<ExampleActivity> page = Pages.open("/meego/detail", false);
        assertTrue(ExampleApplication.dart.received.stream().anyMatch(l -> l.contains("engine_reused=1")));
        handler.destroyEngine(FlutterBiz.getMeego());
        // destroyEngine leaves an engine in place while an open page still uses it.
        assertTrue(handler.hasEngine(FlutterBiz.getMeego()));

        page.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(handler.hasEngine(FlutterBiz.getMeego()));

        // With -1, the engine survives even an hour of idle time after its page closes.
        handler.setEngineAliveForPageDestroy(-1);
        Pages.open("/meego/detail", false).pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertTrue(handler.hasEngine(FlutterBiz.getMeego()));

        // With a host engine running, another biz is preloaded from the application context.
        FlutterBiz other = new FlutterBiz("other", "main", null);
        handler.preloadEngine(org.robolectric.RuntimeEnvironment.getApplication(), other);
        assertTrue(handler.hasEngine(other));
    }
}
