/*
 * Sets up and holds a process-wide Flutter container runtime behind a lazily created singleton.
 * initVessel stores the application context and thread pools, starts monitoring and the GL functor
 * check, and queues global bridge method registration on the IO pool. initEngine and
 * initEngineInPlugin then post Flutter loader start-up to the main thread; the plugin variant
 * first compares the stored plugin version and host ABI. The with* methods add optional dynamic,
 * route, panel and CPU boost setup and return this for chaining. warmUpEngine and warmUpEngineV2
 * wait for loader and bridge setup, then pre-create a Flutter view or engine once per process.
 */
package com.bytedance.flutter.vessel;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bytedance.common.io_preload.IOPreloadManager;
import com.bytedance.common.io_preload.IOPreloadReporter;
import com.bytedance.flutter.dynamicart.VesselDynamicAdapter;
import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.common.VesselRuntimeException;
import com.bytedance.flutter.vessel.dynamic.BaseDynamicAdapter;
import com.bytedance.flutter.vessel.dynamic.DynamicOption;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostDynamicService;
import com.bytedance.flutter.vessel.host.api.IVesselDynamicService;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;
import com.bytedance.flutter.vessel.monitor.VesselMonitor;
import com.bytedance.flutter.vessel.panel.EntryItem;
import com.bytedance.flutter.vessel.panel.QRScanner;
import com.bytedance.flutter.vessel.route.DynamicRouteHelper;
import com.bytedance.flutter.vessel.route.FlutterViewTransHelper;
import com.bytedance.flutter.vessel.route.INativeRouteHandler;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.flutter.vessel.route.v2.FlutterEngineManager;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;
import com.bytedance.flutter.vessel.utils.CpuBoostUtils;
import com.bytedance.flutter.vessel.utils.FlutterHelper;
import com.bytedance.flutter.vessel.utils.FlutterLoaderUtils;
import com.bytedance.flutter.vessel.utils.ReflectUtils;
import com.bytedance.flutter.vessel.utils.ThreadUtil;
import com.bytedance.flutter.vessel.utils.log.VesselLog;
import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridgefluimpl.models.BridgeMethods;

import io.flutter.embedding.android.FlutterFunctorView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VesselManager {
    public static final String FLUTTER_DEBUG_ENABLE = "flutter_debug_enable";
    /**
     * Name of the private SharedPreferences file where checkPluginVersion keeps the plugin version
     * and host ABI from the last plugin-mode engine init.
     */
    public static final String FLUTTER_CONFIG = "flutter_config";
    /**
     * Preference key for the last seen plugin version code; a missing key reads as -1.
     */
    private static final String FLUTTER_VERSION = "flutter_version";
    private static final String FLUTTER_PLUGIN_VERSION = "flutter_plugin_version";
    private static String FLUTTER_HOST_ABI = "flutter_host_abi";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance to another thread.
     */
    private static volatile VesselManager sInstance;
    private Context mContext;
    /**
     * Background bridge registration created by initVessel; ensureVesselInitCompleted blocks on it
     * before any warm-up.
     */
    private FutureTask<Boolean> mAsyncTask;
    /**
     * Set only after get() returns normally, so a failed task leaves it false and every later
     * ensureVesselInitCompleted call calls get() again.
     */
    private boolean mAsyncTaskCompleted;
    private QRScanner mQRScanner;
    private List<EntryItem> mCustomItemInfo;
    private boolean mEnableAttachDartPackageInfo;
    /**
     * Taken from InitParamsGetter.enableIOPreload(); when true, initEngineInPlugin preloads
     * libapp.so from the plugin library directory.
     */
    private boolean mEnableIOPreload;
    private IThreadPoolGetter mThreadPoolGetter;

    /**
     * Bundle name to warm-up package list string; a second setByteCodeWarmUp for the same bundle
     * replaces the first value.
     */
    private Map<String, String> mBytecodeWarmUpMap = new HashMap<>();

    /**
     * Static tag map; checkPluginVersion adds the plugin version and passes the whole map to the
     * host monitor service.
     */
    private static Map<String, String> sFilterTags = new HashMap<>();
    /**
     * The first null check skips locking once the instance exists; the second, inside the lock,
     * stops two racing threads from each creating one.
     */
    public static VesselManager getInstance() {
        if (sInstance == null) {
            synchronized (VesselManager.class) {
                if (sInstance == null) {
                    sInstance = new VesselManager();
                }
            }
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public QRScanner getQRScanner() {
        return mQRScanner;
    }

    public List<EntryItem> getCustomItemInfo() {
        return mCustomItemInfo;
    }

    public IThreadPoolGetter getThreadPoolGetter() {
        return mThreadPoolGetter;
    }

    /**
     * Must run before engine init and warm-up: it supplies mContext, the thread pools and the
     * bridge registration task they depend on.
     */
    public VesselManager initVessel(InitParamsGetter initParamsGetter) {
        if (initParamsGetter == null) {
            throw new VesselRuntimeException("Vessel init error");
        }

        Context applicationContext = initParamsGetter.context();
        if (applicationContext == null) {
            throw new VesselRuntimeException("application cannot be empty");
        }
        // Keeps the application context instead of the one passed in, so the long-lived singleton
        // does not hold on to an Activity.
        mContext = applicationContext.getApplicationContext();
        // The getter must not be null, because the IO pool is taken from it unconditionally below.
        mThreadPoolGetter = initParamsGetter.threadPoolGetter();
        mEnableIOPreload = initParamsGetter.enableIOPreload();

        VesselEnvironment.addCommonAppInfo(initParamsGetter.appInfo());
        VesselMonitor.getInstance().init(initParamsGetter.monitorType());
        // May lower VesselEnvironment.glFunctorRenderingMode to 0 before any warm-up reads it to
        // build loader arguments.
        initGLFunctor(initParamsGetter);

        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                VesselBridgeManager.registerGlobalMethods();
                return true;
            }
        };
        // Wrapping the work in a FutureTask lets ensureVesselInitCompleted wait for it and see
        // when it has finished.
        mAsyncTask = new FutureTask<>(callable);
        mThreadPoolGetter.getIOThreadPool().execute(mAsyncTask);
        return this;
    }

    /**
     * Uses a fresh default Settings; any changes come only from the injector.
     */
    public VesselManager initEngine(SettingsInjector settingsInjector) {
        final FlutterLoader.Settings settings = new FlutterLoader.Settings();
        return initEngine(settingsInjector, settings);
    }

    //初始化Flutter环境
    public VesselManager initEngine(final SettingsInjector settingsInjector, final FlutterLoader.Settings settings) {
        // Only posts the work; the call returns before the loader starts, and warm-up later waits
        // through ensureInitializationComplete.
        ThreadUtil.asyncMain(new Runnable() {
            @Override
            public void run() {
                innerInitEngine(settings, settingsInjector);
            }
        });
        return this;
    }

    //初始化Flutter环境 (适用插件包)
    public VesselManager initEngineInPlugin(final FlutterLoader.SoLoader soLoader, final NativeLibGetter libGetter, final SettingsInjector settingsInjector) {
        ThreadUtil.asyncMain(new Runnable() {
            @Override
            public void run() {
                //检查插件是否有更新,如果有更新则重置
                checkPluginVersion(getContext());
                FlutterLoader.Settings settings = new FlutterLoader.Settings();
                // The directory is chosen by plugin version code, and the same path feeds both the
                // loader settings and the IO preload below.
                final String nativeLibraryDir = libGetter.getNativeLibraryDir(VesselEnvironment.getPluginVersionCode());
                settings.setNativeLibraryDir(nativeLibraryDir);
                settings.setSoLoader(soLoader);
                innerInitEngine(settings, settingsInjector);

                // Skips preloading when the flag is off or the directory is null or empty.
                if (mEnableIOPreload && nativeLibraryDir != null && !nativeLibraryDir.isEmpty()) {
                    final boolean isDebugMode = VesselEnvironment.isApkDebuggable();
                    // A reporter that logs errors is passed only in debuggable builds; other
                    // builds pass null.
                    IOPreloadManager.init(getContext(), isDebugMode, isDebugMode ? new IOPreloadReporter() {
                        @Override
                        public void reportError(int errorCode, String errorMsg) {
                            VesselLog.e("Vessel_IOPrefetch", "errorCode: " + errorCode + ", errorMsg: " + errorMsg);
                        }
                    } : null);
                    IOPreloadManager.preloadAll(nativeLibraryDir + "/libapp.so");
                }
            }
        });
        return this;
    }

    /**
     * Source retention only, so these constants guide callers and nothing checks them at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MonitorType {
        int DEFAULT = 0;

        int SDK_MONITOR = 1;

        int HYBRID = 2;
    }

    /**
     * Host-supplied executors: the IO pool runs bridge registration and the CPU pool is handed to
     * the loader settings.
     */
    public interface IThreadPoolGetter {
        Executor getIOThreadPool();

        Executor getCpuThreadPool();

        Executor getSerialThreadPool();
    }

    /**
     * The host must implement context, threadPoolGetter and appInfo; monitorType defaults to null
     * and enableIOPreload to false.
     */
    public abstract static class InitParamsGetter {
        public abstract Context context();
        public abstract IThreadPoolGetter threadPoolGetter();
        public abstract Map<String, String> appInfo();
        public Map<String, Integer> monitorType() {
            return null;
        }
        public boolean enableIOPreload() { return false; }
    }

    /**
     * Delegates to the host dynamic service found in VesselServiceRegistry.
     */
    public VesselManager withDynamic(Application application, DynamicAdapterInterceptor interceptor, DynamicRouteHelper.IntentInterceptor intentInterceptor) {
        VesselServiceRegistry.getService(IHostDynamicService.class).initDynamic(application, interceptor, intentInterceptor);
        return this;
    }

    /**
     * Vessel内部组装默认的DynamicAdapter
     */
    public VesselManager withVesselDynamic(Application application) {
        return withVesselDynamic(application, null, null);
    }

    /**
     * Vessel内部组装默认的DynamicAdapter
     */
    public VesselManager withVesselDynamic(Application application, BaseDynamicAdapter adapter) {
        return withVesselDynamic(application, adapter, null);
    }

    /**
     * Vessel内部组装默认的DynamicAdapter
     */
    public VesselManager withVesselDynamic(Application application, DynamicOption option) {
        return withVesselDynamic(application, null, option);
    }

    /**
     * Vessel内部组装默认的DynamicAdapter
     */
    public VesselManager withVesselDynamic(Application application, BaseDynamicAdapter adapter, DynamicOption option) {
        // Every withVesselDynamic overload ends here, with null for any adapter or option it was
        // not given.
        VesselServiceRegistry.getService(IVesselDynamicService.class).init(application, adapter, option);
        return this;
    }

    public VesselManager withCpuBoost() {
        // Reads mContext, so call it after initVessel; before that, null is passed.
        CpuBoostUtils.initialize(mContext);
        return this;
    }

    //可选项 - 设置路由管理器(用于管理页面跳转)
    public VesselManager withRoute(INativeRouteHandler routeHandler) {
        // The route handler is wrapped, so a null handler turns native routes into no-ops instead
        // of failing.
        initRoute(routeHandler);
        return this;
    }

    //可选项 - 功能面板信息
    public VesselManager withPanelInfo(QRScanner qrScanner, List<EntryItem> customItemInfo) {
        mQRScanner = qrScanner;
        mCustomItemInfo = customItemInfo;
        return this;
    }

    //可选项 - 附加Dart包信息
    public VesselManager withAttachDartPackageInfo(boolean enable) {
        mEnableAttachDartPackageInfo = enable;
        return this;
    }

    //预创建FlutterView
    public void warmUpEngine(final Activity activity, FlutterViewTransHelper.ViewType viewType, String bundleName) {
        // This flag is shared with warmUpEngineV2, so only the first successful warm-up of either
        // kind pre-creates anything.
        if (sIsPreCreated) {
            return;
        }

        String[] args = null;
        // Example: with mode 1 the loader receives "--gl-functor-rendering-mode=1"; with mode 0 it
        // receives null args.
        if (VesselEnvironment.glFunctorRenderingMode > 0) {
            args = new String[1];
            args[0] = "--gl-functor-rendering-mode=" + VesselEnvironment.glFunctorRenderingMode;
        }
        // Blocks until the loader started by initEngine is ready, then until the bridge
        // registration task has finished.
        FlutterLoaderUtils.getFlutterLoader().ensureInitializationComplete(activity, args);
        ensureVesselInitCompleted();

        if (!TextUtils.isEmpty(bundleName)) {
            String dynamicDillPath = VesselServiceRegistry.getService(IHostDynamicService.class).getKernelAppPath(bundleName);
            // A bundle without a kernel path returns before the flag is set, so a later call can
            // try again.
            if (TextUtils.isEmpty(dynamicDillPath)) {
                return;
            }
            try {
                RouteAppPlugin.preCreateFlutterView(activity, new RouteAppPlugin.IPluginRegistrantCallback() {
                    @Override
                    public void onRegisterPlugins(View view) {
                        PluginRegistry registry = FlutterViewTransHelper.getPluginRegistry(view);
                        FlutterHelper.callGeneratedPluginRegistrant(registry);
                    }
                }, viewType, bundleName, dynamicDillPath);
            } catch (Exception e) {
                // Pre-creation errors are only printed and the flag is still set below, so the
                // warm-up is not retried.
                e.printStackTrace();
            }
        } else {
            try {
                RouteAppPlugin.preCreateFlutterView(activity, new RouteAppPlugin.IPluginRegistrantCallback() {
                    @Override
                    public void onRegisterPlugins(View view) {
                        PluginRegistry registry = FlutterViewTransHelper.getPluginRegistry(view);
                        FlutterHelper.callGeneratedPluginRegistrant(registry);
                    }
                }, viewType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sIsPreCreated = true;
    }

    //预创建FlutterEngine
    public void warmUpEngineV2(final Activity activity, String bundleName) {
        // A null activity returns without setting the flag.
        if (activity == null) {
            return;
        }

        if (sIsPreCreated) {
            return;
        }

        String[] args = null;
        if (VesselEnvironment.glFunctorRenderingMode > 0) {
            args = new String[1];
            args[0] = "--gl-functor-rendering-mode=" + VesselEnvironment.glFunctorRenderingMode;
        }
        FlutterLoaderUtils.getFlutterLoader().ensureInitializationComplete(activity, args);
        ensureVesselInitCompleted();
        String dynamicDillPath = null;
        if (!TextUtils.isEmpty(bundleName)) {
            try {
                dynamicDillPath = VesselServiceRegistry.getService(IHostDynamicService.class).getKernelAppPath(bundleName);
            } catch (NoClassDefFoundError noClassDefFoundError) {
                Log.d("warmUpEngineV2", noClassDefFoundError.getMessage());
            }

            // Unlike warmUpEngine, an empty path is only logged, and the engine is still
            // pre-created with a null path.
            if (TextUtils.isEmpty(dynamicDillPath)) {
                Log.d("warmUpEngineV2", "dynamicDillPath is null!");
            }
        } else {
            // With no bundle name, the engine is pre-created under the name "flutter".
            bundleName = "flutter";
        }

        try {
            RouteAppPlugin.preCreateFlutterEngine(activity, bundleName, dynamicDillPath, new PluginRegisterCallback() {
                @Override
                public void onPluginRegister(PluginRegistry registry) {
                    FlutterHelper.callGeneratedPluginRegistrant(registry);
                }

                @Override
                public void onPluginRegister(FlutterEngine flutterEngine, PluginRegistry registry) {
                    FlutterHelper.callGeneratedPluginRegistrant(flutterEngine, registry);
                }
            });
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        sIsPreCreated = true;
    }

    //确保Vessel初始化已完毕
    public void ensureVesselInitCompleted() {
        // Does nothing if initVessel never ran or the task has already succeeded.
        if (mAsyncTask != null && !mAsyncTaskCompleted) {
            try {
                // Blocks the calling thread, often the main thread during warm-up, until the IO
                // pool has run the registration.
                mAsyncTask.get();
                mAsyncTaskCompleted = true;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    //注册多类型桥
    public static void register(String namespace, IBridgeMethod bridgeMethod) {
        VesselBridgeManager.register(namespace, bridgeMethod);
    }

    public static void register(String namespace, Class<? extends IBridgeMethod> method) {
        VesselBridgeManager.register(namespace, method);
    }

    public static void register(String namespace, BridgeMethods.ComposeMethod method, Class<? extends BridgeMethods.ComposeMethod> composeMethodClass) {
        VesselBridgeManager.register(namespace, method, composeMethodClass);
    }

    /**
     * 检测插件的版本,如果和上次安装的版本或宿主ABI不一致,则重置Flutter中AssetsTimestamp
     */
    private void checkPluginVersion(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(VesselManager.FLUTTER_CONFIG, Context.MODE_PRIVATE);
            int currentPluginVersion = VesselEnvironment.getPluginVersionCode();
            // The version tag is sent to the monitor on every call, whether or not the version
            // changed.
            sFilterTags.put(FLUTTER_PLUGIN_VERSION, String.valueOf(currentPluginVersion));
            VesselServiceRegistry.getService(IHostMonitorService.class).addTags(sFilterTags);

            int version = preferences.getInt(FLUTTER_VERSION, -1);
            int currentHostAbi = VesselEnvironment.getHostAbiBit();
            int hostAbi = preferences.getInt(FLUTTER_HOST_ABI, -1);
            // Example: stored version 3, current 4, same ABI: the new values are stored and the
            // timestamp is reset. Missing keys read as -1, so a non-negative version resets on the
            // first run.
            if (version != currentPluginVersion || currentHostAbi != hostAbi) {
                preferences.edit()
                        .putInt(FLUTTER_VERSION, currentPluginVersion)
                        .putInt(FLUTTER_HOST_ABI, currentHostAbi)
                        .apply();
                //重置时间戳
                FlutterHelper.resetFlutterAssetsTimestamp();
            }
        } catch (Exception e) {
            // Any failure, such as a missing monitor service, is printed and engine init goes on.
            e.printStackTrace();
        }
    }

    /**
     * Shared by both engine-init paths; it fills in default settings, then lets the host injector
     * change them, then starts the loader.
     */
    private void innerInitEngine(FlutterLoader.Settings settings, SettingsInjector settingsInjector) {
        settings.setEnableDebugMode(FlutterHelper.isFlutterDebugModeEnable());

        // Each loader metric becomes a one-field JSON event, such as {"key": value}, sent as
        // "flutter_vessel_analysis".
        settings.setMonitorCallback(new FlutterLoader.MonitorCallback() {
            @Override
            public void onMonitor(String key, long value) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(key, value);
                    VesselServiceRegistry.getService(IHostMonitorService.class).monitorEvent("flutter_vessel_analysis", null, jsonObject, null);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });

        // The executor is set only when a thread pool getter exists and returns a CPU pool;
        // otherwise the loader keeps its own setting.
        if (mThreadPoolGetter != null && mThreadPoolGetter.getCpuThreadPool() != null) {
            Executor cpuThreadPool = mThreadPoolGetter.getCpuThreadPool();
            ReflectUtils.invokeMethod(settings.getClass(), "setExecutor", new Class[]{Executor.class}, new Object[]{cpuThreadPool}, new Object[]{settings});
        }

        // The injector runs last, so the host can override any value set above.
        if (settingsInjector != null) {
            settingsInjector.inject(settings);
        }

        // Uses mContext, which stays null unless initVessel has already run.
        FlutterLoaderUtils.getFlutterLoader().startInitialization(mContext, settings);
    }

    private void initRoute(final INativeRouteHandler routeHandler) {
        RouteAppPlugin.init(new INativeRouteHandler() {
            @Override
            public void handleNativeRoute(Context context, String schema, Map<String, Object> params) {
                if (routeHandler != null) {
                    routeHandler.handleNativeRoute(context, schema, params);
                }
            }
        });

        RouteAppPlugin.setIsUseSystemScreenshot(true);
    }

    private void initGLFunctor(final InitParamsGetter initParamsGetter) {
        // Only mode 1 checks support and registers the memory callbacks; every other mode returns
        // at once.
        if (VesselEnvironment.glFunctorRenderingMode != 1) {
            return;
        }

        try {
            final boolean glFunctorSupported = FlutterFunctorView.checkGLFunctorSupported();
            if (!glFunctorSupported) {
                // Dropping to 0 makes later warm-ups pass no rendering-mode argument to the
                // loader.
                VesselEnvironment.glFunctorRenderingMode = 0;
            }

            JSONObject customInfo = new JSONObject();
            customInfo.put("supported", glFunctorSupported);
            customInfo.put("rendering_mode", VesselEnvironment.glFunctorRenderingMode);
            VesselMonitor.getInstance().monitorEvent("bd_gl_functor_event", customInfo, null, null);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        // Registered in mode 1 even if the support check above threw.
        initParamsGetter.context().getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                FlutterEngineManager.getInstance().NotifyOnTrimMemory(level);
            }

            @Override
            public void onConfigurationChanged(Configuration configuration) {

            }

            @Override
            public void onLowMemory() {
                // Low memory is passed on as the strongest trim level, TRIM_MEMORY_COMPLETE.
                FlutterEngineManager.getInstance().NotifyOnTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            }
        });
    }

    /**
     * Static, so it covers both warm-up methods for the whole process and is never reset here.
     */
    private static boolean sIsPreCreated = false;

    /**
     * Returns the native library directory for a plugin version code; used only by
     * initEngineInPlugin.
     */
    public interface NativeLibGetter {
        String getNativeLibraryDir(int version);
    }

    /**
     * A host hook that can change loader settings after the defaults are applied and before
     * start-up.
     */
    public interface SettingsInjector {
        void inject(FlutterLoader.Settings settings);
    }

    public interface DynamicAdapterInterceptor {
        void intercept(VesselDynamicAdapter vesselDynamicAdapter);
    }

    public boolean isEnableAttachDartPackageInfo() {
        return mEnableAttachDartPackageInfo;
    }

    /**
     * Keyed by bundle name; the value is returned unchanged by getByteCodeWarmUpPkgListStr.
     */
    public void setByteCodeWarmUp(String bundleName, String warmUp) {
        mBytecodeWarmUpMap.put(bundleName, warmUp);
    }

    public String getByteCodeWarmUpPkgListStr(String bundleName) {
        // Returns null when no warm-up string was set for the bundle.
        return mBytecodeWarmUpMap.get(bundleName);
    }
}
