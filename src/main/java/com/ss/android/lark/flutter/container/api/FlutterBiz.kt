/*
 * Data-class equality covers token, entry point and library, so the shared set keeps one entry per
 * distinct biz.
 */
package com.ss.android.lark.flutter.container.api

import java.util.concurrent.CopyOnWriteArraySet

/**
 * A Flutter business: its engine is keyed by [viewToken] and runs [entrypoint] of
 * [dartEntrypointLibrary] (null: the main library).
 */
data class FlutterBiz(
    val viewToken: String,
    val entrypoint: String,
    val dartEntrypointLibrary: String?
) {
    /** The entry point names the biz in metrics. */
    override fun toString(): String = entrypoint

    companion object {
        /**
         * meego runs main from the main library under the token meego.
         */
        @JvmStatic
        val meego = FlutterBiz("meego", "main", null)

        /** Every biz that has opened a page in this process. */
        @JvmStatic
        val bizList: MutableSet<FlutterBiz> = CopyOnWriteArraySet()
    }
}
