/*
 * Opens an example host page for a route, passing clear_top as an intent extra. setup() takes the
 * activity through create, start and resume. Draining the main looper afterwards lets work posted
 * during start-up finish before the caller asserts.
 */
package com.ss.android.lark.flutter.container;

import android.content.Intent;

import com.example.host.ExampleActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the example host opens Meego pages. */
final class Pages {
    private Pages() {
    }

    /**
     * Exceptions thrown while the activity starts, such as the empty-route refusal, reach the
     * caller directly.
     */
    static ActivityController<ExampleActivity> open(String route, boolean clearTop) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("route", route).putExtra("clear_top", clearTop);
        ActivityController<ExampleActivity> page = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return page;
    }
}
