// Stand-in for the Flutter engine's ActivityControlSurface: attaches an engine (its ActivityAware
// plugins) to one activity at a time and forwards that activity's results.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

public interface ActivityControlSurface {
    /** Attaches to activity, detaching from the previous one first. */
    void attachToActivity(Activity activity, Lifecycle lifecycle);

    void detachFromActivity();

    /** The attached activity, or null. */
    Activity getAttachedActivity();

    /**
     * The engine's surface also forwards onNewIntent and onUserLeaveHint; this one forwards only
     * results.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
