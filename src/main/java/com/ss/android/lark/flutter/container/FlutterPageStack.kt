/*
 * Keeps a stack of open Flutter container pages as weak references, newest first, so page
 * delegates and their activities can still be garbage-collected. Each call first prunes cleared
 * references and then scans the list. pushPage adds a page and caps the stack, finishing the
 * oldest activities beyond 3 pages on low devices or 5 otherwise, but only in the main process.
 * clearPagesToRoot, closePages and closeAllPages remove pages by business or all at once. The list
 * has no locking of its own.
 */
package com.ss.android.lark.flutter.container

import android.app.Activity
import com.ss.android.lark.flutter.container.api.FlutterBiz
import com.ss.android.lark.flutter.container.config.AppRuntime
import com.ss.android.lark.flutter.container.metrics.FlutterMetricsReporter
import com.ss.android.lark.log.Log
import java.lang.ref.WeakReference
import java.util.LinkedList

object FlutterPageStack {

    private val pages: LinkedList<WeakReference<MeegoPageDelegate>> =
        LinkedList<WeakReference<MeegoPageDelegate>>()

    /**
     * Removes entries whose delegate was collected and returns the same list. Later loops still
     * null-check, since a delegate can be collected mid-scan.
     */
    private fun prunePages(): LinkedList<WeakReference<MeegoPageDelegate>> {
        val iterator: MutableIterator<WeakReference<MeegoPageDelegate>> = pages.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove()
            }
        }
        return pages
    }

    fun pushPage(flutterActivityDelegate: MeegoPageDelegate) {
        val pages = prunePages()
        for (ref in pages) {
            // A delegate already on the stack is not pushed again, and its biz is not added to
            // bizList a second time.
            if (ref.get() == flutterActivityDelegate) return
        }
        // push inserts at the head, so the first entry is the newest page. limitMaxPages relies on
        // this order to keep the newest pages.
        pages.push(WeakReference(flutterActivityDelegate))
        limitMaxPages()
        FlutterBiz.bizList.add(flutterActivityDelegate.biz)
    }

    fun removePage(flutterActivityDelegate: MeegoPageDelegate) {
        val pages = prunePages()
        val removePages = java.util.ArrayList<WeakReference<MeegoPageDelegate>>()
        for (ref in pages) {
            if (ref.get() == flutterActivityDelegate) {
                removePages.add(ref)
            }
        }
        // Matches are collected first and removed afterwards, so the list is never modified while
        // it is being iterated.
        pages.removeAll(removePages.toSet())
    }

    fun clearPagesToRoot(biz: FlutterBiz) {
        try {
            val pages = prunePages()
            val removePages = java.util.ArrayList<WeakReference<MeegoPageDelegate>>()
            for (ref in pages) {
                val delegate = ref.get()
                if (delegate != null && delegate.biz == biz) {
                    removePages.add(ref)
                }
            }
            // Matches are newest first, so dropping the last one keeps the oldest page of this biz
            // as the root. Example: after pushes A1, B, A2, A3 the list is [A3, A2, B, A1]; A3 and
            // A2 are removed, leaving B and A1. Their activities are not finished, and an empty
            // match list is a no-op.
            removePages.removeLastOrNull();
            pages.removeAll(removePages.toSet())
        } catch (e: Exception) {
            Log.e("MeegoModuleContainer", "clearPageToRootIfNeed, error", e)
        }
    }

    private fun limitMaxPages() {
        // Outside the main process the stack is never capped.
        if (!AppRuntime.isInMainProcess()) return
        // Live pages are counted from the head, and collected entries are skipped. With a cap of 5
        // and 7 live pages, the 6th and 7th, the two oldest, are finished and dropped.
        val maxPages = if (AppRuntime.isLowDevice()) 3 else 5
        try {
            val pages = prunePages()
            if (pages.size > maxPages) {
                // This only reports the overflow; the trimming below runs regardless.
                FlutterMetricsReporter.reportPageLimit(pages.size, maxPages)
            }
            val removePages = java.util.ArrayList<WeakReference<MeegoPageDelegate>>()
            var validIndex = 0
            for (ref in pages) {
                val delegate = ref.get()
                if (delegate == null) {
                    continue
                }
                if (validIndex >= maxPages) {
                    removePages.add(ref)
                    finishActivity(delegate.hostActivity)
                }
                validIndex = validIndex + 1
            }
            pages.removeAll(removePages.toSet())
        } catch (e: Exception) {
            Log.e("MeegoModuleContainer", "limitMaxPages, error", e)
        }
    }

    // 关闭多有的页面
    @JvmStatic
    fun closeAllPages(): Any {
        // Passing null makes closePages finish every live page.
        return closePages(null)
    }

    /**
     * 根据业务方来关闭页面
     * [biz] 为空时，关闭所有的业务
     */
    @JvmStatic
    fun closePages(biz: FlutterBiz? = null): Any = try {
        val pages = prunePages()
        if (biz == null) {
            for (ref in pages) {
                val delegate = ref.get()
                if (delegate != null) {
                    finishActivity(delegate.hostActivity)
                }
            }
            // With no biz, every live page is finished and the whole list is emptied.
            pages.clear()
        } else {
            val removePages = java.util.ArrayList<WeakReference<MeegoPageDelegate>>()
            for (ref in pages) {
                val delegate = ref.get()
                if (delegate != null && biz == delegate.biz) {
                    finishActivity(delegate.hostActivity)
                    removePages.add(ref)
                }
            }
            pages.removeAll(removePages.toSet())
        }
    } catch (e: Exception) {
        Log.e("MeegoModuleContainer", "closeAllPage, error", e)
        // On success the try yields Unit when closing everything, or removeAll's Boolean when
        // filtering by biz. On failure it logs and yields Unit.
        Unit
    }

    private fun finishActivity(it: Activity) {
        // Activities that are already finishing or destroyed are skipped, so finish() is not
        // called on them again.
        if (!it.isDestroyed && !it.isFinishing) {
            it.finish()
        }
    }
}
