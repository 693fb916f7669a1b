/*
 * Sends Flutter-related monitoring events to ApmAgent: page open cost, scheme-route engine
 * timings, page-count limits and Java heap pressure. Each method builds a category JSON of
 * dimensions and, where there are numbers to measure, a metric JSON, then passes both to
 * monitorEvent under a fixed event name. Every event adds is_main_process from AppRuntime so
 * results can be split by process. All fields go through putSafely, so a value that JSONObject
 * refuses is left out and the event is still sent.
 */
package com.ss.android.lark.flutter.container.metrics

import com.bytedance.apm.ApmAgent
import com.ss.android.lark.flutter.container.api.FlutterBiz
import com.ss.android.lark.flutter.container.config.AppRuntime
import com.ss.android.lark.flutter.container.config.putSafely
import org.json.JSONObject

object FlutterMetricsReporter {

    fun reportPageCost(
        stage: String,
        cost: Long,
        isFirstOpen: Boolean,
        initTag: String?,
        isReuseEngine: Boolean,
        biz: FlutterBiz
    ) {
        // Dimension fields go in the category JSON; only the cost duration goes in the metric
        // JSON.
        val categoryJson = JSONObject()
        categoryJson.putSafely("stage", stage)
        categoryJson.putSafely("is_first_open", isFirstOpen)
        // A null initTag is sent as an empty string, so the init_tag key is present on every
        // page-cost event.
        categoryJson.putSafely("init_tag", initTag ?: "")
        categoryJson.putSafely("is_reuse_engine", isReuseEngine)
        categoryJson.putSafely("is_main_process", AppRuntime.isInMainProcess())
        // entry_point uses the biz value's toString form.
        categoryJson.putSafely("entry_point", biz.toString())
        val metricJson = JSONObject()
        metricJson.putSafely("cost", cost)
        ApmAgent.monitorEvent(
            "meego_page_cost",
            categoryJson,
            metricJson,
            null
        )
    }

    fun reportSchemeEngineMetrics(
        isReuseEngine: Boolean,
        routeType: String,
        clickToFirstFrame: Long,
        startTime: Long,
        openTime: String,
        biz:FlutterBiz
    ) {
        val categoryJson = JSONObject()
        // Here is_reuse_engine is encoded as 1 or 0, while reportPageCost writes the same key as a
        // boolean.
        categoryJson.putSafely("is_reuse_engine", if(isReuseEngine) 1 else 0)
        // The routeType argument is stored under the key route_url.
        categoryJson.putSafely("route_url", routeType)
        categoryJson.putSafely("is_main_process", AppRuntime.isInMainProcess())
        categoryJson.putSafely("entry_point", biz.toString())
        val metricJson = JSONObject()
        metricJson.putSafely("click_to_first_frame", clickToFirstFrame)
        metricJson.putSafely("start_time", startTime)
        // openTime is a String, yet it goes into the metric JSON next to the numeric timings.
        metricJson.putSafely("open_time", openTime)
        ApmAgent.monitorEvent(
            "meego_scheme_engine_metrics",
            categoryJson,
            metricJson,
            null
        )
    }

    fun reportPageLimit(curPageCount: Int, maxPageCount: Int) {
        // Both counts are sent as category dimensions, and the metric JSON passed to monitorEvent
        // is null.
        val categoryJson = JSONObject()
        categoryJson.putSafely("cur_page_count", curPageCount)
        categoryJson.putSafely("max_page_count", maxPageCount)
        categoryJson.putSafely("is_main_process", AppRuntime.isInMainProcess())
        ApmAgent.monitorEvent(
            "meego_page_limit",
            categoryJson,
            null,
            null
        )
    }

    /**
     * @param javaHeapUseRate java堆内存统计值
     * @param isLowDevice 上报时是否是低端机模式下
     */
    @JvmStatic
    fun reportMemoryReach(
        javaHeapUseRate: Float,
        isLowDevice: Boolean
    ) {
        // The heap usage rate is sent as a category dimension, not a metric, and no metric JSON is
        // passed.
        val categoryJson = JSONObject()
        categoryJson.putSafely("java_heap_use_rate", javaHeapUseRate)
        categoryJson.putSafely("is_low_device", isLowDevice)
        categoryJson.putSafely("is_main_process", AppRuntime.isInMainProcess())
        ApmAgent.monitorEvent(
            "meego_reach_memory",
            categoryJson,
            null,
            null
        )
    }
}
