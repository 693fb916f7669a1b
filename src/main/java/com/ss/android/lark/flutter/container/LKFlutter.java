/*
 * Entry point of the Flutter container, exposed through `ApiUtils` and registered as the
 * `ILKFlutter` implementation. `init` runs once per process. It reads device traits from the
 * dependency into static fields. On Google Play builds it points the Flutter loader at the app's
 * AOT library, and then it initialises the vessel routing layer. The class also creates page
 * delegates and engine handlers, and a static block registers the low-memory monitor when the
 * class loads.
 */
package com.ss.android.lark.flutter.container;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bytedance.i18n.claymore.ClaymoreImpl;
import com.norriren.framework.thread.CoreThreadPool;
import com.ss.android.lark.flutter.container.api.FlutterPageParams;
import com.ss.android.lark.flutter.container.api.IFlutterActivityDelegate;
import com.ss.android.lark.flutter.container.api.ILKFlutter;
import com.ss.android.lark.flutter.container.api.ILKFlutterDependency;
import com.ss.android.lark.flutter.container.api.LKFlutterUtils;
import com.ss.android.lark.flutter.container.config.AppRuntime;
import com.ss.android.lark.flutter.container.memory.LowMemoryMonitor;
import com.ss.android.lark.flutter.container.vessel.VesselInitiator;
import com.ss.android.lark.log.Log;
import com.ss.android.lark.utils.ApiUtils;

import dalvik.system.PathClassLoader;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

@ClaymoreImpl(ILKFlutter.class)
public class LKFlutter implements ILKFlutter {

    public static final String TAG = "MeegoModuleContainer";
    /**
     * Set on the first `init` call and never cleared, so later calls are ignored even if the first
     * one failed partway.
     */
    private static final AtomicBoolean initedFlag = new AtomicBoolean(false);
    /**
     * A single-thread pool, so tasks submitted to it run one after another in order.
     */
    public static Executor serialThreadPool = CoreThreadPool.getDefault().getSingleScheduledThreadPool("mg-flutter");

    public static boolean isLowDevice;
    public static String initTag;

    static {
        LowMemoryMonitor.register();
    }

    public static ILKFlutter get() {
        return ApiUtils.getApi(ILKFlutter.class);
    }

    boolean isInited() {
        return initedFlag.get();
    }

    @Override
    public void init(String tag) {
        // `getAndSet` makes the check and the claim one atomic step, so only one of two concurrent
        // callers goes on to initialise.
        if(initedFlag.getAndSet(true)){
            return;
        }
        final ILKFlutterDependency dep = LKFlutterUtils.getDep();
        // These static fields are set before the vessel layer is initialised, so code it triggers
        // can read them.
        isLowDevice = dep.isLowDevice();
        initTag = tag;


        // The loader has to be pointed at the AOT library before vessel initialisation can start
        // any engine.
        initLarkDynamicFeature(dep);

        VesselInitiator.getInstance().init(dep);
    }

    @Override
    public IFlutterActivityDelegate createFlutterActivityDelegate(
            FragmentActivity flutterActivity, FlutterPageParams param) {
        return new MeegoPageDelegate(flutterActivity, param);
    }


    private static void initLarkDynamicFeature(ILKFlutterDependency dependency){
        try{
            // Only Google Play builds need the explicit library path; other builds skip this step.
            if (dependency.isGooglePlay()){
                FlutterLoader flutterLoader = FlutterInjector.instance().flutterLoader();
                flutterLoader.startInitialization(AppRuntime.getApplication());

                // Look up libapp in this class loader first, then in its parent, and hand its path to the loader.
                PathClassLoader classLoader = (PathClassLoader) AppRuntime.getApplication().getClassLoader();
                String libraryPath = classLoader.findLibrary("app");
                // The parent loader is searched only when the app loader found nothing and the
                // parent is itself a `PathClassLoader` that can be asked.
                if (TextUtils.isEmpty(libraryPath) && classLoader.getParent() instanceof PathClassLoader){
                    libraryPath = ((PathClassLoader) classLoader.getParent()).findLibrary("app");
                }

                if (TextUtils.isEmpty(libraryPath)){
                    Log.e(TAG, "initLarkDynamicFeature app library path not found.");
                    // Leaves the loader started but not completed, and returns to `init`, which
                    // still goes on to the vessel setup.
                    return;
                }

                // A path P becomes the single flag "--aot-shared-library-name=P", which Flutter
                // reads to load that shared library.
                String libraryName = "--aot-shared-library-name=" + libraryPath;
                flutterLoader.ensureInitializationComplete(AppRuntime.getApplication(), new String[]{libraryName});
            }
        }catch (Throwable e){
            Log.e(TAG, "initLarkDynamicFeature error: "+e);
        }
    }

    @NonNull
    @Override
    public FlutterEngineHandler getFlutterEngineHandler() {
        // A new handler each call is fine because it holds no state; all engine state lives in the
        // `FlutterEngineManager` singleton.
        return new FlutterEngineHandler();
    }
}
