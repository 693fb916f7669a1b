/*
 * Follows one page on the "meego" engine from opening to engine disposal. Pages.open starts
 * ExampleActivity, which hosts an LKFlutterFragment holding the route and the view token. The test
 * then checks the plugins on the engine, the navigateTo message the fake Dart side received, and
 * the cover and APM events after a second of loop time. It also checks that a back key becomes
 * popRoute and that a Dart finishPage call finishes the activity. After destroy the engine
 * survives 59 seconds, and at 60 it is gone and removed from FlutterEngineManager.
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
public class MeegoPageTest {

    @Test
    public void opensAMeegoPageAndReleasesItsEngine() {
        // Cleared first so that the counts below include only this page's events.
        ApmAgent.clearEvents();
        ActivityController<ExampleActivity> page = Pages.open("/meego/home", false);
        // The fragment sits in the content container of the host activity.
        LKFlutterFragment fragment = (LKFlutterFragment) page.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertEquals("/meego/home", fragment.getArguments().getString("route"));
        assertEquals("meego", fragment.getArguments().getString("viewToken"));

        FlutterEngine engine = FlutterEngineManager.getInstance().getEngine("meego");
        assertNotNull(engine.getPlugins().get(BaseCorePlugin.class));
        // get() throws if no navigateTo line was sent, which fails the test; passing navigate as
        // the message prints the whole line if a part is missing.
        String navigate = ExampleApplication.dart.received.stream().filter(l -> l.contains("navigateTo")).findFirst().get();
        assertTrue(navigate, navigate.contains("route=/meego/home") && navigate.contains("engine_reused=0")
                && navigate.contains("is_main_process=1") && navigate.contains("open_time="));
        // After one second of fake time the cover is hidden and two events of each kind are
        // logged; the second page_cost event is the show stage.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(((DynamicFlutterViewV2) fragment.getView()).isCoverShown());
        for (String event : new String[]{"meego_page_cost", "meego_scheme_engine_metrics"}) {
            assertEquals(event, 2, ApmAgent.getEvents(event).size());
        }
        assertEquals("show", ApmAgent.getEvents("meego_page_cost").get(1).parts[0].optString("stage"));

        // Both the down and the up event are dispatched, and the single popRoute shows that the
        // pair yields one Dart call.
        fragment.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fragment.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, ExampleApplication.dart.received.stream().filter(l -> l.contains("popRoute")).count());

        // The unique page name ties the Dart finishPage call to this fragment; the params map may
        // be empty.
        String uniqueRouteName = fragment.getUniquePageName();
        assertEquals(true, Reply.call(engine, "vessel_route", "finishPage",
                Map.of("uniqueRouteName", uniqueRouteName, "params", Map.of())).value);
        assertTrue(page.get().isFinishing());

        // The engine release is delayed, and the delay starts once the page is destroyed here.
        page.pause().stop().destroy();
        // The engine is alive after 59 seconds and destroyed after one more, so the delay lies
        // between 59 and 60 seconds of main looper time.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(engine.isDestroyed());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(engine.isDestroyed());
        // Disposal also drops the engine from the manager's lookup.
        assertNull(FlutterEngineManager.getInstance().getEngine("meego"));
    }

    /**
     * Opening fails with IllegalArgumentException, which surfaces straight through Pages.open.
     */
    @Test(expected = IllegalArgumentException.class)
    public void emptyRouteIsRefused() {
        Pages.open("", false);
    }
}
