/*
 * Lets the host initialize the container, create a delegate for each Flutter activity it opens,
 * and get the engine handler.
 */
package com.ss.android.lark.flutter.container.api;

import androidx.fragment.app.FragmentActivity;

/**
 * The Flutter container as the host app sees it.
 */
public interface ILKFlutter {

    void init(String tag);

    IFlutterActivityDelegate createFlutterActivityDelegate(FragmentActivity flutterActivity, FlutterPageParams param);

    IFlutterEngineHandler getFlutterEngineHandler();
}
