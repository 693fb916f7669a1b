package com.example.host;

import android.content.Intent;

import com.bytedance.apm.ApmAgent;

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
 * container; then it opens a Meego page, presses back and closes it, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleHost {

    @Test
    public void run() {
        ShadowLooper.idleMainLooper();
        FlutterLoader.Settings settings = FlutterInjector.instance().flutterLoader().getSettings();
        System.out.println("== container init: loader log tag " + settings.getLogTag());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("route", "/meego/home");
        ActivityController<ExampleActivity> page = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        System.out.println("== page open: first frame delegate " + page.get().getFlutterActivityDelegate());
        page.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        page.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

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
