/*
 * A small builder that keeps a context and a render mode; build creates a new view from them on
 * every call.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.content.Context;

import io.flutter.embedding.android.RenderMode;

/**
 * Builds a page's DynamicFlutterViewV2.
 */
public class DynamicFlutterViewBuilderV2 {
    private final Context mContext;
    /**
     * Surface unless setRenderMode says otherwise; a null passed there goes to the view unchanged.
     */
    private RenderMode mRenderMode = RenderMode.surface;

    public DynamicFlutterViewBuilderV2(Context context) {
        mContext = context;
    }

    public DynamicFlutterViewBuilderV2 setRenderMode(RenderMode renderMode) {
        mRenderMode = renderMode;
        return this;
    }

    public DynamicFlutterViewV2 build() {
        return new DynamicFlutterViewV2(mContext, mRenderMode);
    }
}
