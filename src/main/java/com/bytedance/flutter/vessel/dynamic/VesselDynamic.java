/*
 * Sets up the dynamic bundle system once per process and reports whether the Dart VM loaded the
 * installed bundle. init reads the options, builds the bundle and server config managers for the
 * chosen mode, and registers a broadcast receiver. It then starts the managers according to the
 * boot mode and creates the deferred component manager. The VM-load broadcast feeds
 * handleVmLoadResult, which compares the loaded snapshot paths with the installed bundle's
 * directory and reports success or failure. The other static methods share the stored adapter,
 * context and managers, and the manager getters return null until init has finished.
 */
package com.bytedance.flutter.vessel.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.flutter.vessel.dynamic.bdc.DefaultBdcDeferredComponentManager;
import com.bytedance.flutter.vessel.dynamic.log.DynamicLogger;
import com.bytedance.flutter.vessel.dynamic.network.BaseServerConfigManager;
import com.bytedance.flutter.vessel.dynamic.pkg.BaseBundleManager;
import com.bytedance.flutter.vessel.dynamic.reporter.PluginReportManager;

import io.flutter.embedding.engine.deferredcomponents.DeferredComponentManager;

import java.io.File;

/**
 * 对外接口
 */
public class VesselDynamic {

    public static final String TAG = "VesselDynamic";

    /**
     * Set to true only as the last step of init, so an init that returns early or throws leaves
     * this false and can be called again.
     */
    private static boolean sInited = false;
    private static boolean sDebugModeEnable = false;
    // 方便全局调用
    private static Context sContext;

    /**
     * Holds DeferredComponent until init copies the option's mode; the manager factories are
     * chosen from it.
     */
    private static DynamicMode sMode = DynamicMode.DeferredComponent;

    // 核心
    private static BaseBundleManager sBundleManager = null;
    private static BaseServerConfigManager sServerConfigManager = null;

    private static DeferredComponentManager sDeferredComponentManager = null;

    // 适配外部
    private static BaseDynamicAdapter sAdapter = null;

    private static BroadcastReceiver sVmLoadReceiver = null;

    public static synchronized void init(BaseDynamicAdapter adapter, DynamicOption option) throws IllegalAccessException, InstantiationException {
        if (sInited) {
            return;
        }

        // A debuggable app skips all setup unless the option asks for debug mode, and sInited
        // stays false in that case.
        if ((adapter.getApplication().getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (!option.isDebugMode()) {
                return;
            }
        }

        sDebugModeEnable = option.isDebugMode();
        sMode = option.dynamicMode();

        // 获取application上下文
        sContext = adapter.getApplication();

        // 注入默认接口
        DefManager.tryInjectDefaultDef();

        // 生成配置管理器
        sServerConfigManager = DefManager.generateServerConfigManager(sMode);
        sBundleManager = DefManager.generateBundleManager(sMode);

        sAdapter = adapter;
        IntentFilter ll = new IntentFilter("FlutterJNI_broadcast_filter");
        // A retried init replaces the receiver that a failed one registered.
        if (sVmLoadReceiver != null) {
            adapter.getApplication().unregisterReceiver(sVmLoadReceiver);
        }
        sVmLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose "type" extra is "dartVm" are handled; any other type on
                // the same action is ignored.
                if (TextUtils.equals("dartVm", intent.getStringExtra("type"))) {
                    // 主线程，上报结果
                    handleVmLoadResult(intent.getBundleExtra("extra"));
                }
            }
        };
        adapter.getApplication().registerReceiver(sVmLoadReceiver, ll);

        DynamicLogger.d(TAG,
                "Vessel-dynamic init(Debug:" + sDebugModeEnable + ", bootMode:" + option.bootMode() + ")");

        // Throws before sInited is set, but after the adapter, context, managers and receiver have
        // already been stored.
        if (option.forceSyncUpdate()) {
            throw new UnsupportedOperationException("Force update is not support current");
        } else {
            // 一般流程
            if (option.bootMode() == BootMode.Normal) {
                sBundleManager.init();
                sServerConfigManager.init();
            } else if (option.bootMode() == BootMode.JustCheckLocalBundle) {
                sBundleManager.init();
                sServerConfigManager.init(false);
            } else {
                throw new UnsupportedOperationException("Unsupported boot mode");
            }
        }

        sDeferredComponentManager = DefaultBdcDeferredComponentManager.InitDeferredComponent(adapter.getApplication());
        sInited = true;
    }

    /**
     * Does nothing before init has finished; otherwise it starts a config download with the given
     * force flag and false as the second argument.
     */
    public static synchronized void forceRequestPatchConfigAfterInit(boolean isForce) {
        if (!sInited) {
            return;
        }
        sServerConfigManager.startDownload(isForce, false);
    }

    /**
     * Runs on the adapter's worker executor, so the receiver's main-thread callback returns at
     * once. Any exception, including a missing "vmDataName" or "isoDataName" string, is caught and
     * logged.
     */
    private static void handleVmLoadResult(Bundle extra) {
        VesselDynamic.getAdapter().getWorkerExecutor().execute(() -> {
            try {
                boolean result = extra.getBoolean("result");
                String vmData = extra.getString("vmDataName");
                String vmInstr = extra.getString("vmInstrName");
                String isoData = extra.getString("isoDataName");
                String isoInstr = extra.getString("isoInstrName");

                // With no installed bundle, nothing is reported and only the debug log line runs.
                if (sBundleManager.getInstalledBundle() != null) {
                    // The directory that holds unit 1's code path is the reference directory. For
                    // example, if unit 1 lives at /x/b/1.so, both VM paths must start with /x/b.
                    File bundleDir =
                            new File(sBundleManager.getInstalledBundleCodePathByUnitId(1))
                                    .getParentFile();
                    // Both the VM data path and the isolate data path must lie under that
                    // directory before the result flag counts. If either lies elsewhere, a load
                    // error is reported even when the result is true.
                    if (vmData.startsWith(bundleDir.getAbsolutePath())
                            && isoData.startsWith(bundleDir.getAbsolutePath())) {
                        // base上版本对，再看vm和snapshot对应的是否是这一个bundle
                        // 最后看是否成功
                        if (!result) {
                            PluginReportManager.getInstance().notifyPluginLoadErrorEvent(31000, sBundleManager.getInstalledBundle().getBaseBundle());
                            DynamicLogger.e(TAG, "Load fail: " + bundleDir);
                        } else {
                            PluginReportManager.getInstance().notifyPluginLoadSuccessEvent(30000, sBundleManager.getInstalledBundle().getBaseBundle());
                        }
                    } else {
                        PluginReportManager.getInstance().notifyPluginLoadErrorEvent(31000, sBundleManager.getInstalledBundle().getBaseBundle());
                        DynamicLogger.e(TAG, "Load fail: " + bundleDir);
                    }
                }

                DynamicLogger.d(TAG,
                        String.format("handleVmLoadResult: vmData:%s, isoData:%s", vmData, isoData));
            } catch (Exception e) {
                DynamicLogger.e(TAG, "handleVmLoadResult exception:", e);
            }
        });
    }

    /**
     * Returns null until init has fully succeeded, even though the manager may already be
     * assigned.
     */
    public static BaseBundleManager getBundleManager() {
        if (!sInited) {
            return null;
        }
        return sBundleManager;
    }

    public static BaseServerConfigManager getServerConfigManager() {
        if (!sInited) {
            return null;
        }
        return sServerConfigManager;
    }

    /**
     * Not guarded by sInited, because init stores the context before any step that can return
     * early or throw.
     */
    public static Context getContext() {
        return sContext;
    }

    public static BaseDynamicAdapter getAdapter() {
        return sAdapter;
    }

    public static boolean isDebug() {
        return sDebugModeEnable;
    }
}
