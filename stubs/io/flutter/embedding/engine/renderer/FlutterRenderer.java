// Stand-in for the Flutter engine's renderer: paints nothing. It tells its listeners when the Dart
// side reports a frame (DartSide.reportFirstFrame) while a surface is rendering, as the engine does
// for its first frame.
package io.flutter.embedding.engine.renderer;

import android.view.Surface;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
    private final FlutterJNI flutterJNI;
    private final List<FlutterUiDisplayListener> listeners = new ArrayList<>();
    private boolean rendering;
    private boolean displayingFlutterUi;

    public FlutterRenderer(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    public FlutterJNI getFlutterJNI() {
        return flutterJNI;
    }

    public void startRenderingToSurface(Surface surface, boolean keepCurrentSurface) {
        // Only sets a flag: the surface and keepCurrentSurface are ignored, and nothing is handed
        // to native code.
        rendering = true;
    }

    public void stopRenderingToSurface() {
        rendering = false;
        if (displayingFlutterUi) {
            displayingFlutterUi = false;
            for (FlutterUiDisplayListener listener : new ArrayList<>(listeners)) {
                listener.onFlutterUiNoLongerDisplayed();
            }
        }
    }

    public boolean isRendering() {
        return rendering;
    }

    public boolean isDisplayingFlutterUi() {
        return displayingFlutterUi;
    }

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
        if (displayingFlutterUi) {
            listener.onFlutterUiDisplayed();
        }
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }

    /** A frame from Dart: while rendering, the first one tells the listeners. */
    public void onFrameRendered() {
        if (rendering && !displayingFlutterUi) {
            displayingFlutterUi = true;
            for (FlutterUiDisplayListener listener : new ArrayList<>(listeners)) {
                listener.onFlutterUiDisplayed();
            }
        }
    }
}
