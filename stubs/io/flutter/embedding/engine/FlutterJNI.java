// Stand-in for the Flutter engine's JNI bridge: no native engine. It tracks attachment and the GL
// functors that FlutterFunctorView creates.
package io.flutter.embedding.engine;

import io.flutter.embedding.android.FlutterFunctorView;

import java.util.HashMap;
import java.util.Map;

public class FlutterJNI {
    private boolean attached = true;
    private FlutterFunctorView functorView;
    private final Map<Long, Boolean> functors = new HashMap<>();
    private long nextFunctorId = 1;
    private String nativeInfo;

    public boolean isAttached() {
        return attached;
    }

    public void detachFromNativeAndReleaseResources() {
        attached = false;
    }

    /** Extra info the engine was created with. */
    public void updateNative(String info) {
        nativeInfo = info;
    }

    public String getNativeInfo() {
        return nativeInfo;
    }

    public static void nativeTraceEngineInitApmStartAndEnd(String name, long startMicros) {
    }

    public FlutterFunctorView getFlutterFunctorView() {
        return functorView;
    }

    public void setFlutterFunctorView(FlutterFunctorView view) {
        functorView = view;
    }

    public long createGLFunctor(long functionTable, boolean isOverlay) {
        long id = nextFunctorId++;
        functors.put(id, true);
        return id;
    }

    public void attachGLFunctor(long functorId, boolean attach) {
        functors.put(functorId, attach);
    }

    public void destroyGLFunctor(long functorId) {
        functors.remove(functorId);
    }

    /** Frames waiting to be drawn: none, without a native engine. */
    public int getGLFunctorQueueSize() {
        return 0;
    }
}
