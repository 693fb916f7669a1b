/*
 * Lets container code reach an activity's delegate through the activity itself.
 */
package com.ss.android.lark.flutter.container.api;

/**
 * Implemented by the host activity that shows a Flutter page.
 */
public interface FlutterActivityApi {

    IFlutterActivityDelegate getFlutterActivityDelegate();
}
