/*
 * Hosts one Flutter route inside an Android fragment that runs on a vessel engine.
 * `applyArguments` packs the biz entrypoint, route, params and view token into the fragment's
 * arguments. The lifecycle overrides register the generated plugins and bind a back-key listener
 * to the created view. They also forward activity results and permission results to the engine's
 * plugins. When a route result of `true` comes back, the host activity's delegate is told the
 * first Flutter frame has been shown.
 */
package com.ss.android.lark.flutter.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bytedance.flutter.vessel.route.v2.DynamicFlutterFragmentV2;
import com.ss.android.lark.flutter.container.api.FlutterActivityApi;
import com.ss.android.lark.flutter.container.api.FlutterPageParams;
import com.ss.android.lark.flutter.container.api.IFlutterActivityDelegate;
import com.ss.android.lark.log.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;

public class LKFlutterFragment extends DynamicFlutterFragmentV2 {

    /**
     * Must run before the fragment is attached, because `setArguments` is not allowed once the
     * fragment's state has been saved.
     */
    public static void applyArguments(LKFlutterFragment fragment, FlutterPageParams params) {
        Bundle args = new Bundle();
        args.putString("dartEntrypointLibrary", params.getFlutterBiz().getDartEntrypointLibrary());
        args.putString("dartEntrypoint", params.getFlutterBiz().getEntrypoint());
        args.putString("route", params.getRoute());
        // Stored with `putSerializable`, so the value returned by `getParams` must be serializable
        // or the bundle cannot be saved.
        args.putSerializable("params", params.getParams());
        args.putString("viewToken", params.getFlutterBiz().getViewToken());
        fragment.setArguments(args);
        Log.i("LKFlutterFragment", "applyArguments==");
    }

    @Override
    protected void onRegisterPlugins(@NonNull FlutterEngine flutterEngine, @NonNull PluginRegistry pluginRegistry) {
        super.onRegisterPlugins(flutterEngine, pluginRegistry);
        // The base registration runs first, then the generated plugins are added to this engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine, pluginRegistry);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        Log.i("LKFlutterFragment", "onCreateView==");
        // The listener is bound to the view the base class created, which must therefore be
        // non-null.
        bindKeyListener(contentView);
        return contentView;
    }

    @Override
    protected int getDelayDetachEngineTime() {
        // Zero asks the base class not to delay detaching the engine.
        return 0;
    }

    @Override
    public void finishPage(Map<String, Object> map) {
        // After the base class finishes the Flutter page, the host activity is closed too;
        // `getActivity()` is null once the fragment is detached.
        super.finishPage(map);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
    
    @CallSuper
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwards the result to plugins attached through the engine's activity control surface;
        // the check skips forwarding when no engine is set.
        if (mFlutterEngine != null) {
            mFlutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, intent);
        }
    }

    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same forwarding as activity results, so plugins that asked for permissions receive the
        // user's answer.
        if (mFlutterEngine != null) {
            mFlutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void bindKeyListener(View contentView) {
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed on both down and up, but the route is popped only on
                // `ACTION_DOWN`, so one press pops exactly one route and never falls through to
                // the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        mFlutterEngine.getNavigationChannel().popRoute();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Android delivers key events only to the focused view, so without focus this listener
        // would never see Back.
        contentView.requestFocus();
    }

    @Override
    protected void onRouteResultSuccess(Object result) {
        super.onRouteResultSuccess(result);
        // Only a Boolean `true` counts as success here; any other result type or `false` leaves
        // the delegate untouched.
        if (result instanceof Boolean && ((Boolean) result)) {
            FragmentActivity activity = getActivity();
            // The host must implement `FlutterActivityApi` to supply a delegate, and a null
            // delegate is skipped.
            if (activity != null && activity instanceof FlutterActivityApi) {
                FlutterActivityApi flutterActivity = (FlutterActivityApi) activity;
                IFlutterActivityDelegate delegate = flutterActivity.getFlutterActivityDelegate();
                if (delegate != null) {
                    delegate.onFirstFlutterFrameDisplayed();
                }
            }
        }
    }
    
}
