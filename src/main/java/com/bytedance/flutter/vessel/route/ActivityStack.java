/*
 * A singleton that registers once on the application's lifecycle callbacks and counts started
 * activities. It notifies listeners only on the edges: the count going from 0 to 1 means
 * foreground, and from 1 to 0 means background. Listeners live in a copy-on-write list, so they
 * can be added or removed while a notification is still iterating.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the app's started activities and tells its listeners when the app goes to the background
 * (none started) or comes back.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStack sInstance = new ActivityStack();

    private final List<AppLifecycleListener> mListeners = new CopyOnWriteArrayList<>();
    private Application mApplication;
    /**
     * Changed only from activity lifecycle callbacks, which the platform delivers on the main
     * thread.
     */
    private int mStarted;

    public static ActivityStack getInstance() {
        return sInstance;
    }

    /** Starts counting the application's activities; once. */
    public synchronized void init(Application application) {
        // Later calls and null are ignored, so the callbacks are never registered twice.
        if (mApplication == null && application != null) {
            mApplication = application;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void addListener(AppLifecycleListener listener) {
        // Adding the same listener again does nothing, so it is not notified twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(AppLifecycleListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(boolean isBackground) {
        for (AppLifecycleListener listener : mListeners) {
            listener.onLifecycleChanged(isBackground);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment means only the start that takes the count from 0 to 1 reports
        // foreground.
        if (mStarted++ == 0) {
            notifyListeners(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives without a counted
        // start, for example for an activity started before init.
        if (mStarted > 0 && --mStarted == 0) {
            notifyListeners(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface AppLifecycleListener {
        void onLifecycleChanged(boolean isBackground);
    }
}
