/*
 * Reacts to the host's Java-heap-near-limit callback by escalating in two steps for Flutter. Above
 * the warning rate the Meego plugin is asked to free memory, and above the critical rate every
 * Flutter page is closed and each business engine destroyed. Each callback is reported to metrics
 * whichever branch ran. Nothing happens until register() has been called.
 */
package com.ss.android.lark.flutter.container.memory;

import com.norriren.framework.thread.ThreadUtils;
import com.ss.android.lark.flutter.container.FlutterPageStack;
import com.ss.android.lark.flutter.container.FlutterEngineHandler;
import com.ss.android.lark.flutter.container.api.FlutterBiz;
import com.ss.android.lark.flutter.container.plugin.MeegoPluginHelper;
import com.ss.android.lark.flutter.container.config.AppRuntime;
import com.ss.android.lark.flutter.container.metrics.FlutterMetricsReporter;
import com.ss.android.lark.log.Log;
import com.ss.android.lark.monitor.callback.MemoryCallbackManager;
import com.ss.android.lark.monitor.memory.MemoryInfoUtil;

public class LowMemoryMonitor {

    /**
     * Rates are fractions of the Java heap in use, compared with strict greater-than, so a rate of
     * exactly 0.8 triggers nothing.
     */
    private static final Float warningThreshold = 0.8f;
    private static final Float criticalThreshold = 0.9f;

    public static void register() {
        MemoryCallbackManager.getInstance().registerMemoryCallback(new MemoryCallbackManager.MemoryCallback() {
            @Override
            public void onJavaMemoryReachTop() {
                Log.i("MeegoModuleContainer", "FlutterLowMemoryMonitor, onJavaMemoryReachTop");

                float usedRate = MemoryInfoUtil.getJavaHeapUsedRate();

                // Critical is tested first because any rate above 0.9 is also above 0.8. For
                // example, 0.95 destroys engines, 0.85 only releases memory and 0.5 does neither.
                if (usedRate > criticalThreshold) {// 紧急阈值，直接关闭 Flutter 页面，销毁 Engine
                    Log.i("MeegoModuleContainer", "FlutterLowMemoryMonitor, closeFlutterPagesAndDestroyEngine");
                    closeAllAndDestroyEngines();
                } else if (usedRate > warningThreshold) {// 预警阈值，释放部分内存
                    Log.i("MeegoModuleContainer", "FlutterLowMemoryMonitor, releaseMemory");
                    ThreadUtils.runOnUIThread(LowMemoryMonitor::releaseMemory);
                }

                FlutterMetricsReporter.reportMemoryReach(usedRate, AppRuntime.isLowDevice());
            }

            @Override
            public void onTrimMemory(int level, int heapMemoryThreshold, int runningTrimThreshold, int trimMemoryThreshold) {
            }
        });
    }

    private static void releaseMemory() {
        MeegoPluginHelper.releaseMemory();
    }


    private static void closeAllAndDestroyEngines() {
        // The page-closing task is posted first. Each engine teardown is posted separately with a
        // 1000L delay argument, so pages are asked to close before the engines behind them go
        // away.
        ThreadUtils.runOnUIThread(LowMemoryMonitor::closeFlutterPages);
        for (FlutterBiz biz : FlutterBiz.getBizList()) {
            ThreadUtils.runOnUIThread(() -> destroyEngine(biz), 1000L);
        }
    }

    private static void closeFlutterPages() {
        FlutterPageStack.closeAllPages();
    }

    private static void destroyEngine(FlutterBiz biz) {
        new FlutterEngineHandler().destroyEngine(biz);
    }
}
