/*
 * Hosts one Flutter page inside a FragmentActivity. On creation it tags the page params with
 * engine-reuse and process flags and, if asked, clears same-biz pages back to the root. It then
 * registers itself on FlutterPageStack and puts an LKFlutterFragment in the content view. The
 * activity must call onActivityCreated and onActivityDestroyed so the stack stays in step. A
 * nested StageReporter times the start and first-frame stages from the page's start time and
 * reports each stage once.
 */
package com.ss.android.lark.flutter.container

import androidx.fragment.app.FragmentActivity
import com.ss.android.lark.flutter.container.api.FlutterBiz
import com.ss.android.lark.flutter.container.api.FlutterPageParams
import com.ss.android.lark.flutter.container.api.IFlutterActivityDelegate
import com.ss.android.lark.flutter.container.api.LKFlutterUtils
import com.ss.android.lark.flutter.container.config.AppRuntime
import com.ss.android.lark.flutter.container.metrics.FlutterMetricsReporter
import com.ss.android.lark.log.Log
import com.ss.android.lark.utils.StatusBarUtil
import com.ss.android.lark.utils.ViewUtils

/**
 * Fragment形式的容器
 */
class MeegoPageDelegate(
    val hostActivity: FragmentActivity,
    val pageParams: FlutterPageParams
): IFlutterActivityDelegate {

    companion object {
        /**
         * This flag is shared by all delegates in the process, so only the first delegate to pass
         * the alive check gets coldStart true.
         */
        private var appLaunched = false
    }

    val biz: FlutterBiz = pageParams.flutterBiz
    private val stageReporter: StageReporter = StageReporter()

    private var coldStart = false

    private var engineReused = false

    /**
     * Guards clear-top, so a second onActivityCreated on the same delegate does not clear the
     * stack again.
     */
    private var clearTopApplied = false

    fun onActivityCreated() {
        // If ViewUtils reports the activity not alive, nothing is set up, pushed or shown.
        if (!ViewUtils.isActivityAlive(hostActivity)) return
        StatusBarUtil.setTransparent(hostActivity)
        // 判断是否冷启动
        if (!appLaunched) {
            appLaunched = true
            coldStart = true
        }
        // 检查缓存，是否可以复用，Metrics上报需要用到
        engineReused = FlutterEngineHandler().hasEngine(biz)
        // 业务中的耗时阶段汇报
        stageReporter.reportStart()
        val params = pageParams.params as MutableMap<String, String>
        params["engine_reused"] = if (engineReused) "1" else "0"
        params["is_main_process"] = if (AppRuntime.isInMainProcess()) "1" else "0"
        if (!clearTopApplied) {
            clearTopApplied = true
            if (pageParams.clearTop) {
                // Clearing runs before pushPage, so this page is never among those removed; it
                // lands above the kept root.
                FlutterPageStack.clearPagesToRoot(biz)
            }
        }

        FlutterPageStack.pushPage(this)
        openFlutterFragment(pageParams)
    }

    fun onActivityDestroyed() {
        FlutterPageStack.removePage(this)
    }

    // 第一帧展示上报
    override fun onFirstFlutterFrameDisplayed() {
        stageReporter.reportShow()
    }

    private fun openFlutterFragment(params: FlutterPageParams) {
        val fragment = LKFlutterFragment()
        LKFlutterFragment.applyArguments(fragment, params)
        val fragmentTransaction = hostActivity.supportFragmentManager.beginTransaction()
        // Replacing into android.R.id.content makes the fragment the activity's whole content.
        // commitAllowingStateLoss lets the commit go ahead even after the activity's state is
        // saved.
        fragmentTransaction.replace(android.R.id.content, fragment, "flutter_fragment")
        fragmentTransaction.commitAllowingStateLoss()
    }

    // 业务中的耗时阶段汇报
    inner class StageReporter {
        /**
         * Names of the stages already reported; each stage is sent at most once per page.
         */
        private val stages = ArrayList<String>()

        fun reportStart() {
            reportStage("start")
        }

        fun reportShow() {
            reportStage("show")
        }

        private fun reportStage(stage: String) {
            if (stages.contains(stage)) return
            val params = pageParams
            // A zero start time means no launch timestamp. The stage is logged but not recorded,
            // so a later call can still report it.
            if (params.startTime == 0L) {
                Log.i("MeegoModuleContainer", "startTime = 0")
                return
            }
            val startTime = params.startTime
            stages.add(stage)
            val cost = LKFlutterUtils.deltaTime(startTime)
            val initTag = LKFlutter.initTag
            FlutterMetricsReporter.reportPageCost(
                stage, cost, coldStart,
                initTag, engineReused,
                biz
            )
            // 上报Scheme维度
            FlutterMetricsReporter.reportSchemeEngineMetrics(
                engineReused,
                pageParams.routeFrom.orEmpty(),
                cost,
                startTime,
                pageParams.params["open_time"] as String? ?: "",
                biz
            )
            Log.i("MeegoModuleContainer", "stage:$stage, cost:$cost, initTag:$initTag isReuse:$engineReused")
        }
    }
}
