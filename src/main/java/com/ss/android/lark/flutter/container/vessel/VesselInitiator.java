/*
 * Performs one-time setup of the Flutter container: the Vessel framework starts first and Fresco
 * image loading second, through a lazily created singleton. Vessel receives the context, app info
 * and thread pools it asks for. Before Vessel starts, the GL functor render mode is set from app
 * info and the host track, monitor and log services are registered. A flag turns repeated init
 * calls into no-ops, but a failure clears the flag so a later call can try again.
 */
package com.ss.android.lark.flutter.container.vessel;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.apm.ApmAgent;
import com.bytedance.flutter.VesselEnvironmentInitializer;
import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostAlogService;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;
import com.bytedance.flutter.vessel.host.api.monitor.IHostTrackService;
import com.bytedance.flutter.vessel.route.INativeRouteHandler;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ImageDecodeBitmapConfigStrategy;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.net.FrescoTTNetFetcher;
import com.norriren.framework.thread.CoreThreadPool;
import com.ss.android.image.TTCacheEventListener;
import com.ss.android.lark.flutter.container.LKFlutter;
import com.ss.android.lark.flutter.container.api.ILKFlutterDependency;
import com.ss.android.lark.flutter.container.config.AppRuntime;
import com.ss.android.lark.flutter.container.vessel.service.AlogServiceImpl;
import com.ss.android.lark.flutter.container.vessel.service.MonitorServiceImpl;
import com.ss.android.lark.flutter.container.vessel.service.TrackServiceImpl;

import io.flutter.embedding.engine.loader.FlutterLoader;

import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class VesselInitiator {

    /**
     * Set to true before any setup runs, so a second call returns at once. Reset to false when
     * setup throws.
     */
    private boolean initialized = false;

    /**
     * Holder idiom: the instance is created when getInstance first loads this nested class, and
     * JVM class initialization makes that happen once.
     */
    private static class InstanceHolder {
        private static final VesselInitiator instance = new VesselInitiator();
    }

    public static VesselInitiator getInstance() {
        return InstanceHolder.instance;
    }

    protected VesselInitiator() {
    }

    public void init(ILKFlutterDependency dependency) {
        if (initialized) {
            Log.i("MeegoModuleContainer", "VesselInitiator has already been initialized!");
            return;
        }
        initialized = true;
        // Vessel is started before Fresco. If initVessel throws, Fresco is never initialized and
        // the flag is cleared for a retry.
        try {
            Application application = AppRuntime.getApplication();

            initVessel(dependency);

            initFresco(application);
        } catch (Exception error) {
            Log.e("MeegoModuleContainer", "VesselInitiator init error", error);
            initialized = false;
        }
    }

    private void initVessel(ILKFlutterDependency dependency) {
        final Application application = AppRuntime.getApplication();
        final Map<String, String> appInfo = dependency.getAppInfo();
        // The dependency supplies both the app info map and the handler for routes that Vessel
        // passes back to native code.
        INativeRouteHandler nativeRouteHandler = dependency::handleNativeRoute;
        VesselManager.SettingsInjector engineInjector = VesselInitiator::configureLogTag;
        VesselManager.InitParamsGetter initParamsGetter = new VesselManager.InitParamsGetter() {
            @Override
            public Context context() {
                return application;
            }

            @Override
            public Map<String, String> appInfo() {
                return appInfo;
            }

            // CPU work goes to the shared fixed pool, IO work to the cached pool, and ordered work
            // to the serial pool held by LKFlutter.
            @Override
            public VesselManager.IThreadPoolGetter threadPoolGetter() {
                return new VesselManager.IThreadPoolGetter() {
                    @Override
                    public Executor getCpuThreadPool() {
                        return CoreThreadPool.getDefault().getFixedThreadPool();
                    }

                    @Override
                    public Executor getIOThreadPool() {
                        return CoreThreadPool.getDefault().getCachedThreadPool();
                    }

                    @Override
                    public Executor getSerialThreadPool() {
                        return LKFlutter.serialThreadPool;
                    }
                };
            }
        };
        // Sets the static render mode before VesselManager is initialized below.
        configureGlFunctor(appInfo);

        registerServices(application);
        // The chain starts Vessel with the parameters, applies the log tag to FlutterLoader
        // settings through initEngine, and then installs native route handling. Services are
        // registered before this call.
        VesselManager.getInstance().initVessel(initParamsGetter).initEngine(engineInjector).withRoute(nativeRouteHandler);

    }

    private static void configureLogTag(FlutterLoader.Settings settings) {
        settings.setLogTag("MeegoModuleContainer");
    }

    private void configureGlFunctor(Map<String, String> appInfo) {
        // Only the exact string "1" selects mode 1. A null map, a missing key or any other value,
        // such as "2", falls back to 0.
        if (appInfo != null && TextUtils.equals(appInfo.get("gl_functor_rendering_mode"), "1")) {
            VesselEnvironment.glFunctorRenderingMode = 1;
        } else {
            //默认为 0
            VesselEnvironment.glFunctorRenderingMode = 0;
        }
        // The mode is already applied before reporting, so a JSON or monitoring failure is only
        // logged and leaves the mode unchanged.
        try {
            JSONObject json = new JSONObject();
            json.put("render_mode", VesselEnvironment.glFunctorRenderingMode);
            ApmAgent.monitorEvent("meego_flutter_gl_functor", json, null, null);
        } catch (Exception error) {
            Log.e("MeegoModuleContainer", "setGlFunctor monitor json error", error);
        }
        Log.i("MeegoModuleContainer", "GL Functor Render Mode: " + VesselEnvironment.glFunctorRenderingMode);
    }

    private void registerServices(final Context context) {
        // The environment initializer runs before any service is registered. The track service is
        // registered as one instance. The monitor and log services are registered as functions of
        // the requested class, which each ignores while returning a new instance.
        VesselEnvironmentInitializer.init(context);
        VesselServiceRegistry.registerService(IHostTrackService.class, new TrackServiceImpl());
        VesselServiceRegistry.registerService(IHostMonitorService.class, VesselInitiator::createMonitorService);
        VesselServiceRegistry.registerService(IHostAlogService.class, VesselInitiator::createAlogService);
    }

    /**
     * Each call builds a new MonitorServiceImpl, whose constructor registers Flutter tags with the
     * crash reporter again.
     */
    private static IHostMonitorService createMonitorService(Class klass) {
        return new MonitorServiceImpl();
    }

    private static IHostAlogService createAlogService(Class klass) {
        return new AlogServiceImpl();
    }

    private void initFresco(Context context) {
        // Sets the global bitmap decode strategy, then builds a pipeline whose main disk cache
        // reports events to TTCacheEventListener and whose network fetches go through
        // FrescoTTNetFetcher.
        ImageDecodeBitmapConfigStrategy.setStrategy(ImageDecodeBitmapConfigStrategy.MEMORY_AT_LEAST);
        DiskCacheConfig mainCacheConfig = DiskCacheConfig.newBuilder(context)
                .setCacheEventListener(TTCacheEventListener.getInstance())
                .build();
        ImagePipelineConfig.Builder pipelineConfigBuilder = ImagePipelineConfig.newBuilder(context)
                .setMainDiskCacheConfig(mainCacheConfig);
        pipelineConfigBuilder.setNetworkFetcher(new FrescoTTNetFetcher());
        Fresco.initialize(context, pipelineConfigBuilder.build());
    }
}
