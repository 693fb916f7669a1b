/*
 * Lets the host manage one engine per business: preload, check and destroy it, and set how long an
 * engine outlives its last page.
 */
package com.ss.android.lark.flutter.container.api;

import android.content.Context;

/**
 * The host's handle on the engines of the Flutter businesses.
 */
public interface IFlutterEngineHandler {

    void preloadEngine(Context context, FlutterBiz flutterBiz);

    boolean hasEngine(FlutterBiz flutterBiz);

    void destroyEngine(FlutterBiz flutterBiz);

    /** How long (ms) an engine stays after its last page is destroyed; 0 at once, negative never. */
    void setEngineAliveForPageDestroy(int millis);
}
