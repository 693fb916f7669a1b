// Stand-in for the Flutter engine's RenderSurface: a view that a FlutterRenderer paints into.
package io.flutter.embedding.engine.renderer;

public interface RenderSurface {
    FlutterRenderer getAttachedRenderer();

    void attachToRenderer(FlutterRenderer renderer);

    void detachFromRenderer();

    void pause();
}
