/*
 * Drives the whole example in one JUnit method under Robolectric. The main looper is idled after
 * each step so that posted work runs before its result is printed. The run opens a page, sends
 * back, applies two memory-pressure levels, destroys the page and advances the clock by a second.
 * It then points DynamicArt at a local config server and refreshes the debug screen until a plugin
 * is registered or about five seconds pass. Finally it prints ExampleDart's log and the APM
 * events.
 */
package com.example.host;

import android.content.Intent;

import com.bytedance.apm.ApmAgent;
import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.manage.PluginInfo;
import com.bytedance.flutter.vessel.route.v2.FlutterEngineManager;
import com.ss.android.dynamicart.homepage.HomepageActivity;
import com.ss.android.lark.monitor.callback.MemoryCallbackManager;
import com.ss.android.lark.monitor.memory.MemoryInfoUtil;

import configserver.PluginConfigServer;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (not a test): plays the host app under Robolectric. Its application initialises the
 * container; then it opens a Meego page, presses back, plays the host's memory monitor (the Java heap
 * at 0.85, then 0.95), opens the dynamic-plugin debug screen against a local plugin config server and
 * pulls to refresh, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // Lets the work posted during ExampleApplication.onCreate run before the loader settings
        // are read.
        ShadowLooper.idleMainLooper();
        FlutterLoader.Settings settings = FlutterInjector.instance().flutterLoader().getSettings();
        System.out.println("== container init: loader log tag " + settings.getLogTag());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("route", "/meego/home");
        // setup() takes the activity through create, start and resume, so ExampleActivity.onCreate
        // has already created the delegate.
        ActivityController<ExampleActivity> page = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // Runs the main-thread tasks posted while the page opened, before the delegate is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("== page open: first frame delegate " + page.get().getFlutterActivityDelegate());
        // Only a key-down event is sent; no key-up follows.
        page.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        // The rate is set before each dispatch, so listeners read 0.85 on the first dispatch and
        // 0.95 on the second.
        MemoryInfoUtil.setJavaHeapUsedRate(0.85f);
        MemoryCallbackManager.getInstance().dispatchJavaMemoryReachTop();
        System.out.println("== heap at 0.85: page finishing " + page.get().isFinishing());
        MemoryInfoUtil.setJavaHeapUsedRate(0.95f);
        MemoryCallbackManager.getInstance().dispatchJavaMemoryReachTop();
        System.out.println("== heap at 0.95: page finishing " + page.get().isFinishing());
        // Destroying the page calls the delegate's onActivityDestroyed.
        page.pause().stop().destroy();
        // Advances the main looper by one second and runs the tasks delayed up to then, before the
        // engine check.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("== 1 s later: Meego engine left " + FlutterEngineManager.getInstance().hasEngine("meego"));

        // try-with-resources closes the server once the refresh is done, even if a step throws.
        try (PluginConfigServer server = new PluginConfigServer()) {
            server.addPackage("meego_dynamic", 1, 2, 1, 1000, 1, 1000);
            DynamicArt.Config config = new DynamicArt.Config();
            // A package's min and max app versions are compared with this host version of 100.
            config.hostVersion = 100;
            config.hostVersionCode = 100;
            // Config queries are sent to this base URL in place of their own host; see
            // DynamicArt.post.
            config.configServer = server.baseUrl();
            DynamicArt.init(RuntimeEnvironment.getApplication(), config);
            HomepageActivity screen = Robolectric.buildActivity(HomepageActivity.class).setup().get();
            // Calls the refresh directly, as a pull-to-refresh gesture would.
            screen.onRefresh();
            // Polls at most 250 times at 20 ms each, about 5 s, and idles the main looper each
            // time so that download and install callbacks posted there can run. It stops as soon
            // as any plugin is registered.
            for (int i = 0; i < 250 && DynamicArt.getAllPlugins().isEmpty(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // One more idle, so work posted by the last install step runs before the plugins are
            // listed.
            ShadowLooper.idleMainLooper();
            for (PluginInfo plugin : DynamicArt.getAllPlugins()) {
                System.out.println("== debug screen, pull to refresh installed: " + plugin.getPluginName()
                        + " " + plugin.getPluginVersion());
            }
        }

        System.out.println("== what Dart received:");
        for (String line : ExampleApplication.dart.received) {
            System.out.println("   " + line);
        }
        System.out.println("== what was reported:");
        for (ApmAgent.Event event : ApmAgent.getEvents()) {
            System.out.println("   " + event);
        }
    }
}
