/*
 * Records, for each engine, the activity its plugins are currently attached to. It holds that
 * activity only weakly, so a finished activity can still be collected. The static helpers read the
 * record through the engine's plugin registry, and they attach an engine to an activity only when
 * it is not already there. The record follows the embedding's activity callbacks: it is set on
 * attach and reattach and cleared on both kinds of detach.
 */
package com.bytedance.flutter.vessel.engine;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.lang.ref.WeakReference;

/**
 * Added to every engine Vessel creates, to know which activity the engine is attached to.
 */
public class TrickLifecyclePlugin implements FlutterPlugin, ActivityAware {
    /**
     * Starts as an empty reference, so the identity check in activityIsEngineActivity is false
     * until an activity attaches.
     */
    private WeakReference<Activity> mActivity = new WeakReference<>(null);

    /** Whether engine is attached to activity. */
    public static boolean activityIsEngineActivity(FlutterEngine engine, Activity activity) {
        FlutterPlugin plugin = engine.getPlugins().get(TrickLifecyclePlugin.class);
        // Compares by identity. It returns false when this plugin was never added to the engine or
        // when activity is null.
        return plugin != null && activity != null && ((TrickLifecyclePlugin) plugin).mActivity.get() == activity;
    }

    /** Attaches the engine's plugins to activity, unless it is already attached there. */
    public static void tryAttachActivity(ActivityControlSurface surface, Activity activity, Lifecycle lifecycle) {
        // Attaching again to the same activity is skipped, and a null surface or activity does
        // nothing.
        if (surface != null && activity != null && surface.getAttachedActivity() != activity) {
            surface.attachToActivity(activity, lifecycle);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Replacing the reference, instead of keeping the old one, means only the latest activity
        // ever matches.
        mActivity = new WeakReference<>(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        mActivity = new WeakReference<>(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        mActivity = new WeakReference<>(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {
        mActivity = new WeakReference<>(null);
    }
}
