package com.bytedance.flutter.vessel.route;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * This builder is used to build intents for Flutter route activities.
 */
@SuppressWarnings("unused")
public class FlutterRouteIntentBuilder {

    private Class<?> activityClass;
    private String route;
    private String viewToken;
    private String dynamicDillPath;
    private Serializable params;
    private Context context;
    private String activityClassName;

    /**
     * Instantiates a new Flutter intent builder.
     *
     */
    @Deprecated
    public FlutterRouteIntentBuilder() {
    }

    public FlutterRouteIntentBuilder(Context context, String activityClassName) {
        this.context = context;
        this.activityClassName = activityClassName;
    }


    public FlutterRouteIntentBuilder(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    /**
     *
     * @param route - Flutter init route
     * @return this
     */
    public FlutterRouteIntentBuilder setRoute(String route) {
        this.route = route;
        return this;
    }

    /**
     *
     * @param viewToken - dynamic view token
     * @return this
     */
    public FlutterRouteIntentBuilder setViewToken(String viewToken) {
        this.viewToken = viewToken;
        return this;
    }

    /**
     *
     * @param dynamicDillPath - dynamic feature's main dill path
     * @return this
     */
    public FlutterRouteIntentBuilder setDynamicDillPath(String dynamicDillPath) {
        this.dynamicDillPath = dynamicDillPath;
        return this;
    }

    /**
     *
     * @param params - route params to flutter
     * @return this
     */
    public FlutterRouteIntentBuilder setParams(Serializable params) {
        this.params = params;
        return this;
    }

    /**
     *
     * @param activityClass - choose a flutter activity class
     * @return this
     * @deprecated use a constructor taking the activity class instead
     */
    @Deprecated()
    public FlutterRouteIntentBuilder setClass(Class<?> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    /**
     *  build intent based on params that are set
     *  if no activity class is set, just throw an {@link IllegalArgumentException}
     *
     * @return the intent
     * @deprecated{use {@link #build()} instead}
     */
    @Deprecated()
    public Intent build(Context context) {
        // Ignores activityClassName and the stored context; only the class set on the builder and
        // the given context are used.
        if (activityClass == null) {
            throw new IllegalArgumentException("Miss Activity Class");
        }

        Intent intent = new Intent(context, activityClass);
        if (route != null) {
            intent.putExtra("route", route);
        }
        if (viewToken != null) {
            intent.putExtra("viewToken", viewToken);
        }
        if (dynamicDillPath != null) {
            intent.putExtra("package_dill_path", dynamicDillPath);
        }
        if (params != null) {
            intent.putExtra("params", params);
        }
        return intent;
    }

    /**
     *  build intent based on params that are set
     *  if neither an activity class nor an activity class name is set, just throw an
     *  {@link IllegalArgumentException}
     *
     * @return the intent
     */
    public Intent build() {
        // Needs the context passed to a constructor, because ComponentName reads the package name
        // from it.
        if (activityClass == null && TextUtils.isEmpty(activityClassName)) {
            throw new IllegalArgumentException("Miss Activity Class");
        }

        Intent intent = new Intent();
        // When both a class and a class name are set, the class wins.
        if (activityClass != null) {
            intent.setComponent(new ComponentName(context, activityClass));
        } else if (!TextUtils.isEmpty(activityClassName)) {
            intent.setComponent(new ComponentName(context, activityClassName));
        }

        // Extras are skipped only when null, so empty strings are still passed. The keys match
        // those written by DynamicRouteHelper: "route", "viewToken", "package_dill_path" and
        // "params".
        if (route != null) {
            intent.putExtra("route", route);
        }
        if (viewToken != null) {
            intent.putExtra("viewToken", viewToken);
        }
        if (dynamicDillPath != null) {
            intent.putExtra("package_dill_path", dynamicDillPath);
        }
        if (params != null) {
            intent.putExtra("params", params);
        }
        return intent;
    }
}
