/*
 * Loads deferred Dart libraries and their assets into the Flutter engine from dynamically
 * delivered bundles. InitDeferredComponent registers one instance with the global FlutterInjector,
 * and the engine then supplies a FlutterJNI and a DeferredComponentChannel.
 * installDeferredComponent resolves a loading unit on a worker thread: it tries the installed
 * bundle first, then the cached original base bundle, and finally downloads. Every
 * loadDartDeferredLibrary call is posted to the main looper. When a download is needed, a
 * DeferredBundleListener waits for the bundle state to reach installed or a failure code, then
 * loads the unit and answers the channel. destroy clears the shared JNI and channel fields, and
 * the listener checks them first.
 */
package com.bytedance.flutter.vessel.dynamic.bdc;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.common.utility.io.IOUtils;
import com.bytedance.flutter.vessel.dynamic.VesselDynamic;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.Bundle;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.BundleInfo;
import com.bytedance.flutter.vessel.dynamic.log.DynamicLogger;
import com.bytedance.flutter.vessel.dynamic.reporter.PluginReportManager;

import io.flutter.FlutterInjector;
import io.flutter.Log;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.deferredcomponents.DeferredComponentManager;
import io.flutter.embedding.engine.systemchannels.DeferredComponentChannel;

import java.io.File;
import java.util.List;

public class DefaultBdcDeferredComponentManager implements DeferredComponentManager {

    private static final String TAG = "vessel-" + DefaultBdcDeferredComponentManager.class.getSimpleName();

    /**
     * Only stored and handed on to forkInstance; no method here reads it otherwise.
     */
    private Context context;
    /**
     * Stays null from InitDeferredComponent until the engine calls setJNI, and is set back to null
     * by destroy.
     */
    private FlutterJNI flutterJNI;
    /**
     * Read only by DeferredBundleListener, to report install success or failure back to Dart.
     */
    private DeferredComponentChannel channel;

    /**
     * 初始化声明式延迟加载模块的DeferredComponentManager
     *
     * @param application 应用的全局application
     * @return 声明式模块的DeferredComponentManager
     */
    public static DeferredComponentManager InitDeferredComponent(Application application) {
        // The JNI is passed as null because the engine supplies it later through setJNI.
        DefaultBdcDeferredComponentManager deferredComponentManager = new DefaultBdcDeferredComponentManager(application, null);
        FlutterInjector flutterInjector =
                new FlutterInjector.Builder().setDeferredComponentManager(deferredComponentManager).build();
        // The injector instance is global, so engines that read it afterward get this manager as
        // their deferred component manager.
        FlutterInjector.setInstance(flutterInjector);
        return deferredComponentManager;
    }


    private DefaultBdcDeferredComponentManager(Context context, FlutterJNI flutterJNI) {
        init(context, flutterJNI);
    }

    private void init(Context context, FlutterJNI flutterJNI) {
        this.context = context;
        this.flutterJNI = flutterJNI;
    }

    @Override
    public void setJNI(FlutterJNI jni) {
        flutterJNI = jni;
    }

    /**
     * Only loadAssets calls this guard; it logs and returns false while no JNI has been set.
     */
    private boolean verifyJNI() {
        if (flutterJNI == null) {
            Log.e(
                    TAG,
                    "No FlutterJNI provided. `setJNI` must be called on the "
                            + "DeferredComponentManager before attempting to load dart libraries or invoking "
                            + "with platform channels.");
            return false;
        }
        return true;
    }

    @Override
    public void setDeferredComponentChannel(DeferredComponentChannel channel) {
        this.channel = channel;
    }

    @Override
    public void installDeferredComponent(int loadingUnitId, String componentName) {
        // loading unit 0 和 1 不经过此处加载
        if (loadingUnitId <= 1) {
            DynamicLogger.d(TAG, "Skip loadingUnit: " + loadingUnitId);
            return;
        }
        DynamicLogger.d(TAG, "installDeferredComponent start(" + loadingUnitId + ")");

        // Bundle lookups run off the main thread on the worker executor, and the engine calls are
        // posted back through the handler.
        VesselDynamic.getAdapter().getWorkerExecutor().execute(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            // The installed bundle is a BundleInfo holding sub bundles keyed by loading unit.
            BundleInfo bundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getInstalledBundle();
            // An installed bundle marked offline, or without a sub bundle for this unit, is handled
            // as if none were installed, so the original-bundle path below is used.
            if (bundleInfo != null && !bundleInfo.getIsOffline() && bundleInfo.getBundleByUnitId(loadingUnitId) != null) {
                // 有 installed bundle 及 bundle 正常下载
                Bundle bundle = bundleInfo.getBundleByUnitId(loadingUnitId);

                // 发出运行时事件上报
                PluginReportManager.getInstance().notifyPluginLoadSuccessEvent(30002, bundle);

                // 100 is the state that getDeferredComponentInstallState reports as "installed",
                // so the code path can be loaded without a download.
                if (bundle.getState() == 100) {
                    // bundle 已安装，可直接加载
                    DynamicLogger.d(TAG,
                            String.format("Load installed unit(%d) directly.(%s)", loadingUnitId,
                                    VesselDynamic.getBundleManager().getInstalledBundleCodePathByUnitId(loadingUnitId)));
                    handler.post(() -> {
                        // The code path is looked up again on the main thread rather than reused
                        // from the log line above.
                        flutterJNI.loadDartDeferredLibrary(loadingUnitId, new String[]{VesselDynamic.getBundleManager().getInstalledBundleCodePathByUnitId(loadingUnitId)});
                        loadAssets(loadingUnitId, "");

                        // 发出运行时事件上报
                        PluginReportManager.getInstance().notifyPluginLoadSuccessEvent(30001, bundle);
                    });

                } else {
                    // 正在下载中，或下载失败
                    DynamicLogger.d(TAG,
                            String.format("Load installed bundle's unit(%d) which need download.(%s)", loadingUnitId, bundle));
                    // The listener is registered before the download starts, so a state change
                    // raised by the download is still seen. It loads the unit at state 100 and
                    // reports an error at 4, 102 or 103.
                    bundle.addBundleStateListener(new DeferredBundleListener(bundle, loadingUnitId));
                    VesselDynamic.getBundleManager().getDownloader().downloadBundle(bundleInfo, bundle.getBundleId(), false);
                }
            } else {
                // 尝试加载最原始资源，若没有，再重新下载
                BundleInfo originalBundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getOriginalBaseBundle();
                if (originalBundleInfo != null && originalBundleInfo.getBundleByUnitId(loadingUnitId) != null) {
                    // Even on the original-bundle branch, the path comes from the installed-bundle
                    // code path lookup, and the original bundle is loaded only if that file exists
                    // on disk.
                    String codePath = VesselDynamic.getBundleManager().getInstalledBundleCodePathByUnitId(loadingUnitId);
                    if (IOUtils.exists(codePath)) {
                        // 尝试加载 original 资源
                        Bundle bundle = originalBundleInfo.getBundleByUnitId(loadingUnitId);

                        // 发出运行时事件上报
                        PluginReportManager.getInstance().notifyPluginLoadSuccessEvent(30002, bundle);

                        DynamicLogger.d(TAG,
                                String.format("Load original unit(%d) directly: %s", loadingUnitId, codePath));
                        handler.post(() -> {
                            flutterJNI.loadDartDeferredLibrary(loadingUnitId, new String[]{codePath});
                            loadAssets(loadingUnitId, "");

                            // 发出运行时事件上报
                            PluginReportManager.getInstance().notifyPluginLoadSuccessEvent(30001, bundle);
                        });
                        // Returning here keeps the download fallback below from also running.
                        return;
                    }
                }

                // 若上述都失败，尝试下载已缓存（原最原始）的资源
                if (tryDownloadBundleFromOriginBundleInfo(loadingUnitId)) {
                    return;
                }
                DynamicLogger.d(TAG, "Original bundle info is missing, try request");
                // Both paths failed, so fresh bundle info is requested from the server before
                // trying again.
                VesselDynamic.getServerConfigManager().startDownload(true, true);
                // The retry is a separate worker task that tries the original bundle info exactly
                // once more; on a second miss it only logs an error.
                VesselDynamic.getAdapter().getWorkerExecutor().execute(() -> {
                    DynamicLogger.d(TAG, "After bundle info is requested, try installDeferredComponent again");
                    if (!tryDownloadBundleFromOriginBundleInfo(loadingUnitId)) {
                        DynamicLogger.e(TAG, "Error: Original bundle info is still missing? ");
                    }
                });
            }
        });
    }

    /**
     * @return downloading/downloaded/downloadFail/installed/installFailed/verifyFail/unknown/originalInfoMissing/subBundleMissing
     */
    @Override
    public String getDeferredComponentInstallState(int loadingUnitId, String componentName) {
        // The state is read from the original base bundle's sub bundle, never from the installed
        // bundle.
        BundleInfo bundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getOriginalBaseBundle();
        if (bundleInfo == null) {
            return "originalInfoMissing";
        }
        Bundle bundle = bundleInfo.getBundleByUnitId(loadingUnitId);
        if (bundle == null) {
            return "subBundleMissing";
        }
        // Unlisted codes fall to "unknown"; for example, a sub bundle in state 3 reports
        // "unknown".
        switch (bundle.getState()) {
            case 1:
                return "downloading";
            case 2:
                return "downloaded";
            case 4:
                return "downloadFail";
            case 100:
                return "installed";
            case 102:
                return "installFailed";
            case 103:
                return "verifyFail";
            default:
                return "unknown";

        }
    }

    /**
     * Queues a download of the first original sub bundle whose loading units include this one, and
     * returns true. Returns false when there is no original info or no sub bundle contains the
     * unit, which makes the caller request bundle info from the server.
     */
    private boolean tryDownloadBundleFromOriginBundleInfo(int loadingUnitId) {
        BundleInfo originalBundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getOriginalBaseBundle();
        if (originalBundleInfo != null) {
            List<Bundle> bundles = originalBundleInfo.getBundles();
            for (Bundle bundle : bundles) {
                if (bundle.containLoadingUnit(loadingUnitId)) {
                    // Both callers run only after units 0 and 1 were skipped, so the report is
                    // sent on every call from this class.
                    if (loadingUnitId > 1) {
                        // 发出运行时事件上报
                        PluginReportManager.getInstance().notifyPluginLoadSuccessEvent(
                                30002, bundle);
                    }
                    // The download is queued as its own worker task, so this method returns true
                    // before the download begins.
                    VesselDynamic.getAdapter().getWorkerExecutor().execute(() -> {
                        DynamicLogger.d(TAG, String.format("Load original unit(%d) which need download.(%s)", loadingUnitId, bundle));
                        bundle.addBundleStateListener(new DeferredBundleListener(bundle, loadingUnitId));
                        VesselDynamic.getBundleManager().getDownloader().downloadBundle(originalBundleInfo, bundle.getBundleId(), false);
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Points the engine's resource lookup at the flutter_assets folder under the unit's resource
     * path, ignoring assetsDirectory. For example, a resource path /r/u3 becomes
     * /r/u3/flutter_assets.
     */
    @Override
    public void loadAssets(int id, String assetsDirectory) {
        if (!verifyJNI()) {
            return;
        }
        // Any failure here is printed and swallowed, so the Dart library load that called this
        // still completes.
        try {
            String resPath = VesselDynamic.getBundleManager().getInstalledBundleResPathByUnitId(id);
            File assets = new File(resPath, "flutter_assets");
            flutterJNI.updateBdcResourcePath(assets.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Left empty: libraries are loaded directly through loadDartDeferredLibrary in
     * installDeferredComponent and the listener.
     */
    @Override
    public void loadDartLibrary(int id, String name) {
    }

    /**
     * Deletes the unit through the installer against the original base bundle. Returns false only
     * when no original info exists; otherwise it returns true once the delete has been requested.
     */
    @Override
    public boolean uninstallDeferredComponent(int unitId, String componentName) {
        BundleInfo originalBundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getOriginalBaseBundle();
        if (originalBundleInfo == null) {
            DynamicLogger.d(TAG, String.format("Original bundle is null(unitId: %d)", unitId));
            return false;
        }
        VesselDynamic.getBundleManager().getInstaller().deleteBundle(originalBundleInfo, unitId);
        return true;
    }

    @Override
    public void destroy() {
        // Pending listeners see these nulls on their next state change and unregister without
        // loading.
        channel = null;
        flutterJNI = null;
    }

    @Override
    public DeferredComponentManager forkInstance() {
        // The fork shares the context and current JNI but not the channel, which has to be set
        // again on the new instance.
        return new DefaultBdcDeferredComponentManager(context, flutterJNI);
    }

    /**
     * Inner class so that it reads the outer channel and flutterJNI at the moment each state
     * change arrives. Each install request gets its own listener.
     */
    class DeferredBundleListener implements Bundle.BundleStateListener {

        private Bundle bundle;
        private int loadingUnitId;

        public DeferredBundleListener(Bundle bundle, int loadingUnitId) {
            this.bundle = bundle;
            this.loadingUnitId = loadingUnitId;
        }

        @Override
        public void onStateChange(int state) {
            // Once the engine is destroyed there is nothing to load or answer.
            if (channel == null || flutterJNI == null) {
                bundle.removeBundleStateListener(this);
                return;
            }
            // Only 100 and the three failure codes end the wait; states such as 1 (downloading) or
            // 2 (downloaded) leave the listener registered.
            if (state == 100) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    DynamicLogger.d(TAG, "Send deferred onStateChange: " + VesselDynamic.getBundleManager().getInstalledBundleCodePathByUnitId(loadingUnitId));
                    flutterJNI.loadDartDeferredLibrary(loadingUnitId, new String[]{VesselDynamic.getBundleManager().getInstalledBundleCodePathByUnitId(loadingUnitId)});
                    loadAssets(loadingUnitId, "");

                    // 发出运行时事件上报
                    PluginReportManager.getInstance().notifyPluginLoadSuccessEvent(30001, bundle);
                });
                // The channel is answered on the thread that delivered the state change, while the
                // library load itself is posted to the main looper.
                channel.completeInstallSuccess(bundle.getComponentName());
                // Removing the listener after a final state keeps later changes of the same bundle
                // from loading it twice.
                bundle.removeBundleStateListener(this);
            } else if (state == 4
                    || state == 102
                    || state == 103) {
                // 4, 102 and 103 are the codes getDeferredComponentInstallState names
                // downloadFail, installFailed and verifyFail.
                channel.completeInstallError(bundle.getComponentName(), "Error state code:" + state);
                bundle.removeBundleStateListener(this);

                // 安装失败事件
                PluginReportManager.getInstance().notifyPluginLoadSuccessEvent(31001, bundle);
            }
        }
    }

}
