// Stand-in for the Flutter engine's binding of plugins to the activity an engine is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

public class ActivityPluginBinding {
    private final Activity activity;
    private final Lifecycle lifecycle;

    /**
     * No result, permission or new-intent listeners can be added, unlike the engine's binding.
     */
    public ActivityPluginBinding(Activity activity, Lifecycle lifecycle) {
        this.activity = activity;
        this.lifecycle = lifecycle;
    }

    public Activity getActivity() {
        return activity;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
