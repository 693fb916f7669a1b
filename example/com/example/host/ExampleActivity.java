/*
 * Builds page parameters from the launching intent and asks the container to create the activity
 * delegate. It forwards the activity's create and destroy to that delegate, and the container
 * reaches the delegate again through getFlutterActivityDelegate.
 */
package com.example.host;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ss.android.lark.flutter.container.LKFlutter;
import com.ss.android.lark.flutter.container.MeegoPageDelegate;
import com.ss.android.lark.flutter.container.api.FlutterActivityApi;
import com.ss.android.lark.flutter.container.api.FlutterBiz;
import com.ss.android.lark.flutter.container.api.FlutterPageParams;
import com.ss.android.lark.flutter.container.api.IFlutterActivityDelegate;

import java.util.HashMap;

/**
 * The example host's Flutter page: opens the Meego route of its intent's "route" extra (clearTop from
 * the "clear_top" extra) through the container's delegate.
 */
public class ExampleActivity extends FragmentActivity implements FlutterActivityApi {
    /**
     * Set in onCreate and used until onDestroy. Because of the cast, onCreate throws
     * ClassCastException if the container returns another delegate type for these params.
     */
    private MeegoPageDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // open_time is the only page parameter: the wall-clock time in milliseconds, as decimal
        // text.
        HashMap<String, String> params = new HashMap<>();
        params.put("open_time", String.valueOf(System.currentTimeMillis()));
        // A missing "route" extra gives a null route, and a missing "clear_top" extra gives false.
        // The time is read a second time here, so it can differ slightly from open_time.
        FlutterPageParams pageParams = new FlutterPageParams(FlutterBiz.getMeego(),
                getIntent().getStringExtra("route"), params,
                getIntent().getBooleanExtra("clear_top", false), System.currentTimeMillis(), "example");
        delegate = (MeegoPageDelegate) LKFlutter.get().createFlutterActivityDelegate(this, pageParams);
        // Runs only after the delegate exists, so it is paired with onActivityDestroyed in
        // onDestroy.
        delegate.onActivityCreated();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so the delegate is torn down while the activity is still
        // alive.
        delegate.onActivityDestroyed();
        super.onDestroy();
    }

    @Override
    public IFlutterActivityDelegate getFlutterActivityDelegate() {
        return delegate;
    }
}
