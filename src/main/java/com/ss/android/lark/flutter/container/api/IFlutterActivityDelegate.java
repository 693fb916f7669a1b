/*
 * Delivers the host activity's first-frame signal to the container.
 */
package com.ss.android.lark.flutter.container.api;

/**
 * The container's side of a host activity that shows a Flutter page.
 */
public interface IFlutterActivityDelegate {

    void onFirstFlutterFrameDisplayed();
}
