/*
 * Stacks two full-size children in one FrameLayout: a render surface chosen by render mode, and
 * above it an opaque cover view that starts hidden. Attaching an engine hands its renderer to the
 * surface. Attaching a different engine first detaches the current one, so the view renders for at
 * most one engine at a time. First-frame listeners are stored here and re-registered on every
 * renderer the view attaches to, so they follow the view across engines. The cover is shown and
 * hidden independently of the engine.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.android.FlutterFunctorView;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.embedding.engine.renderer.RenderSurface;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's Flutter view: the surface an engine renders into, under a cover shown until the page's
 * route is up.
 */
public class DynamicFlutterViewV2 extends FrameLayout {
    /** Covers the surface while the page is not ready; an opaque view of the window's color. */
    public final View mCoverView;

    private final View mRenderSurface;
    /**
     * Owned by the view rather than by a renderer, so detach and attach can move every listener
     * from the old renderer to the new one.
     */
    private final List<FlutterUiDisplayListener> mFirstFrameListeners = new ArrayList<>();
    /**
     * Null whenever no engine is attached; attach and detach keep it in step with the surface's
     * renderer.
     */
    private FlutterEngine mFlutterEngine;

    DynamicFlutterViewV2(Context context, RenderMode renderMode) {
        super(context);
        mRenderSurface = renderMode == RenderMode.functor ? new FlutterFunctorView(context) : new SurfaceView(context);
        // Added first so that the cover, added after it, draws on top of it.
        addView(mRenderSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCoverView = new View(context);
        mCoverView.setBackgroundColor(Color.WHITE);
        // Hidden until showCover is called, so a new view shows the surface straight away.
        mCoverView.setVisibility(GONE);
        addView(mCoverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Focusable in touch mode too, so the view can take focus and receive key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** The view that renders: a FlutterFunctorView in functor mode. */
    public View getRenderSurface() {
        return mRenderSurface;
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return mFlutterEngine;
    }

    public void attachToFlutterEngine(FlutterEngine engine) {
        // Re-attaching the same engine does nothing, which keeps listeners from being registered
        // twice on its renderer.
        if (mFlutterEngine == engine) {
            return;
        }
        // Removes the old renderer's listeners and stops its rendering before the new engine is
        // recorded.
        detachFromFlutterEngine();
        mFlutterEngine = engine;
        // The surface is cast to RenderSurface on the next line, so it must implement that
        // interface; SurfaceView below does.
        FlutterRenderer renderer = engine.getRenderer();
        ((RenderSurface) mRenderSurface).attachToRenderer(renderer);
        for (FlutterUiDisplayListener listener : mFirstFrameListeners) {
            renderer.addIsDisplayingFlutterUiListener(listener);
        }
    }

    public void detachFromFlutterEngine() {
        if (mFlutterEngine == null) {
            return;
        }
        // Listeners are removed while mFlutterEngine still points at the old engine, so this must
        // run before the field is cleared.
        for (FlutterUiDisplayListener listener : mFirstFrameListeners) {
            mFlutterEngine.getRenderer().removeIsDisplayingFlutterUiListener(listener);
        }
        ((RenderSurface) mRenderSurface).detachFromRenderer();
        mFlutterEngine = null;
    }

    public void addOnFirstFrameRenderedListener(FlutterUiDisplayListener listener) {
        mFirstFrameListeners.add(listener);
        if (mFlutterEngine != null) {
            mFlutterEngine.getRenderer().addIsDisplayingFlutterUiListener(listener);
        }
    }

    public void removeOnFirstFrameRenderedListener(FlutterUiDisplayListener listener) {
        // Removes only the first matching entry; the renderer is updated only while an engine is
        // attached.
        mFirstFrameListeners.remove(listener);
        if (mFlutterEngine != null) {
            mFlutterEngine.getRenderer().removeIsDisplayingFlutterUiListener(listener);
        }
    }

    public void showCover() {
        mCoverView.setVisibility(VISIBLE);
    }

    /** Hides the cover; animated, it fades out. */
    public void hideCover(boolean animated) {
        if (animated) {
            // Alpha is set back to 1 after hiding so a later showCover is fully opaque again;
            // until the fade ends the cover stays VISIBLE and isCoverShown still reports true.
            mCoverView.animate().alpha(0f).withEndAction(() -> {
                mCoverView.setVisibility(GONE);
                mCoverView.setAlpha(1f);
            });
        } else {
            mCoverView.setVisibility(GONE);
        }
    }

    public boolean isCoverShown() {
        return mCoverView.getVisibility() == VISIBLE;
    }

    /** Lets what is behind show through where Flutter paints nothing. */
    public void setTransparentBackground() {
        setBackgroundColor(Color.TRANSPARENT);
        // The cover is made transparent too, so even a shown cover no longer hides what is behind.
        mCoverView.setBackgroundColor(Color.TRANSPARENT);
    }

    /** The surface of the default render mode: it renders while attached to a renderer. */
    static class SurfaceView extends View implements RenderSurface {
        private FlutterRenderer mRenderer;

        SurfaceView(Context context) {
            super(context);
        }

        @Override
        public FlutterRenderer getAttachedRenderer() {
            return mRenderer;
        }

        @Override
        public void attachToRenderer(FlutterRenderer renderer) {
            mRenderer = renderer;
            renderer.startRenderingToSurface(null, false);
        }

        @Override
        public void detachFromRenderer() {
            // A second call, or a call before any attach, does nothing.
            if (mRenderer != null) {
                mRenderer.stopRenderingToSurface();
                mRenderer = null;
            }
        }

        @Override
        public void pause() {
        }
    }
}
