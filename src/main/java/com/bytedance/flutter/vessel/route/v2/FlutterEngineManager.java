/*
 * Keeps one process-wide set of Flutter engines keyed by view token, and creates, reuses, spawns
 * and destroys them. obtainFlutterEngine returns the engine stored for a token or builds one
 * through createAndReuseFlutterEngine. That method registers plugins once per engine, binds the
 * bridge to an activity or globally, and starts Dart at once or after a delay.
 * createAndRunSpawnEngine keeps a single host engine and either reuses it or spawns extra engines
 * from it for pages. Each token tracks a set of page ids; once that set is empty,
 * doDelayDestroyEngine destroys the engine after a configured retain time, and a later obtain for
 * the same token cancels the pending destroy through the main-thread handler.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.bridge.VesselPluginHolder;
import com.bytedance.flutter.vessel.engine.TrickLifecyclePlugin;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostDynamicService;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;
import com.bytedance.flutter.vessel.route.AppLifecycleManager;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.flutter.vessel.route.RouteDestroyConfig;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;
import com.bytedance.flutter.vessel.utils.FlutterLoaderUtils;
import com.bytedance.flutter.vessel.utils.MessageLooperUtils;
import com.bytedance.flutter.vessel.utils.ReflectUtils;
import com.bytedance.flutter.vessel.utils.ThreadUtil;
import com.bytedance.flutter.vessel.utils.TraceUtils;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FlutterEngineManager {
    /**
     * Engine that createAndRunSpawnEngine reuses or spawns from. It is replaced when it stops
     * being valid for the caller's context, and cleared when its card page is destroyed.
     */
    private FlutterEngine hostEngine;

    /**
     * Bit values passed to the monitor service as the load flag: 1 for a preloaded engine and 2
     * otherwise; the third bit is 4.
     */
    static final int FLAG_ENGINE_PRELOAD = 1;
    static final int FLAG_ENGINE_DISABLE_ACCESSIBILITY = 1 << 1;
    static final int FLAG_ENGINE_MULTI_CHANNEL = 1 << 2;

    /**
     * Main-looper handler that carries delayed destroy messages; each message is tagged with a
     * token object so it can be cancelled by tag.
     */
    private final Handler mHandler;
    private final Map<String, FlutterEngine> mFlutterEngines;
    /**
     * Spawned engines keyed by page id, not by view token; the destroy listener added in
     * createAndRunSpawnEngine removes entries.
     */
    private final Map<String, FlutterEngine> mSpawnFlutterEngines;
    /**
     * An engine being a key here marks its plugins as already registered, so both creation paths
     * skip a second registration; doDestroyEngine removes the key.
     */
    private final Map<FlutterEngine, PluginRegistry> mPluginRegistrys;
    /**
     * An empty set, not a missing one, is what lets a delayed non-spawn destroy go ahead; a
     * missing set means the token was never given pages.
     */
    private final Map<String, Set<String>> mTokenToPageMap;
    /**
     * One stable object per token, used as the message tag so removeCallbacksAndMessages can
     * cancel that token's pending destroy.
     */
    private final Map<String, Object> mTokens;
    private final Map<String, FlutterEngine> mEntryPointMap;
    private final List<RouteAppPlugin.IFlutterEngineListener> mIFlutterEngineListeners;

    /**
     * The holder class is only initialised on first call, so the instance is created lazily, and
     * class initialisation makes that creation happen once.
     */
    public static FlutterEngineManager getInstance() {
        return Instance.sInstance;
    }

    private FlutterEngineManager() {
        mHandler = new Handler(Looper.getMainLooper());
        mFlutterEngines = new HashMap<>();
        mSpawnFlutterEngines = new HashMap<>();
        mPluginRegistrys = new HashMap<>();
        mTokenToPageMap = new HashMap<>();
        mTokens = new HashMap<>();
        mEntryPointMap = new HashMap<>();
        mIFlutterEngineListeners = new LinkedList<>();
    }

    private static class Instance {
        private static FlutterEngineManager sInstance = new FlutterEngineManager();
    }

    /**
     * Starts the named Dart function from libraryUri in the app bundle; used for a new host
     * engine, whose default entrypoint was skipped because it was created with multiChannel set.
     */
    void runEntrypoint(FlutterEngine engine, String entryFunctionName, String libraryUri) {
        FlutterLoader flutterLoader = FlutterLoaderUtils.getFlutterLoader();
        DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(
                flutterLoader.findAppBundlePath(), libraryUri, entryFunctionName);
        engine.getDartExecutor().executeDartEntrypoint(entrypoint);
    }

    /**
     * Creates the set even when pageId is empty, so hasRelatedPages turns true for the token with
     * zero pages recorded.
     */
    private void addRelatedPages(String viewToken, String pageId) {
        Set<String> relatedPages = mTokenToPageMap.get(viewToken);
        if (relatedPages == null) {
            relatedPages = new HashSet<>();
            mTokenToPageMap.put(viewToken, relatedPages);
        }

        if (!TextUtils.isEmpty(pageId)) {
            relatedPages.add(pageId);
        }
    }

    /**
     * Renames a page only if oldPageId is recorded for the token; otherwise nothing changes, and
     * newPageId is not added.
     */
    public void updateRelatedPageId(String viewToken, String oldPageId, String newPageId) {
        Set<String> relatedPages = mTokenToPageMap.get(viewToken);
        if (relatedPages != null && relatedPages.contains(oldPageId)) {
            relatedPages.remove(oldPageId);
            relatedPages.add(newPageId);
        }
    }

    /**
     * True for an empty set as well, so it only tells whether the token was ever recorded.
     */
    private boolean hasRelatedPages(String viewToken) {
        return mTokenToPageMap.get(viewToken) != null;
    }

    /**
     * A context that is not an Activity never matches the host's activity. A host whose JNI is
     * detached also counts as invalid.
     */
    boolean hasValidHostEngine(Context context) {
        return hostEngine != null
                && hostEngine.getDartExecutor().getFlutterJNI().isAttached()
                && TrickLifecyclePlugin.activityIsEngineActivity(hostEngine, context instanceof Activity ? (Activity) context : null);
    }

    /**
     * Same as the full overload with no Dart entrypoint arguments.
     */
    public FlutterEngine createAndRunSpawnEngine(Context context, String entryFunction, String viewToken, String extraInfo,
                                                 PluginRegisterCallback callback, boolean preload, String libraryUri, String pageId) {
        return createAndRunSpawnEngine(context, entryFunction, viewToken, extraInfo, callback, preload, libraryUri, null, pageId);
    }

    /**
     * Three paths. With no valid host, it builds a new host and runs the entry function. With a
     * valid host and a token already recorded, it spawns a new engine from the host. Otherwise it
     * records the page and returns the host itself. Example: a preload call makes the host but
     * records no page; the next non-preload call for that token finds no set, so it takes the
     * third path and reuses the host instead of spawning.
     */
    public FlutterEngine createAndRunSpawnEngine(Context context, String entryFunction, String viewToken, String extraInfo,
                                                 PluginRegisterCallback callback, boolean preload, String libraryUri, String[] dartEntryArgs, String pageId) {
        FlutterEngine engine;
        if (!hasValidHostEngine(context)) {
            // singleEngineMode lets an engine still stored under this token be reused;
            // multiChannel stops the default entrypoint from running, so runEntrypoint below
            // starts the requested function instead.
            engine = createAndReuseFlutterEngine(context, viewToken, extraInfo, callback, true, true, true);
            hostEngine = engine;
            runEntrypoint(engine, entryFunction, libraryUri);
            if (!preload) {
                addRelatedPages(viewToken, pageId);
            }
        } else if (hasRelatedPages(viewToken)) {
            FlutterLoader flutterLoader = FlutterInjector.instance().flutterLoader();
            DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(
                    flutterLoader.findAppBundlePath(), libraryUri, entryFunction);
            // The spawned engine runs the requested entrypoint with dartEntryArgs, which may be
            // null.
            engine = hostEngine.spawn(context, entrypoint, flutterLoader, dartEntryArgs, false);
            // A second spawn for the same page id replaces the earlier map entry.
            mSpawnFlutterEngines.put(pageId, engine);
        } else {
            addRelatedPages(viewToken, pageId);
            engine = hostEngine;
        }
        // A host created in the first path is already a key here, so it skips this block; a newly
        // spawned engine enters it unless preload is set. Only the two-argument plugin callback is
        // called here.
        if (!preload && !mPluginRegistrys.containsKey(engine)) {
            ShimPluginRegistry newPluginRegistry = new ShimPluginRegistry(engine);
            mPluginRegistrys.put(engine, newPluginRegistry);
            if (callback != null) {
                callback.onPluginRegister(engine, newPluginRegistry);
                VesselPluginHolder vesselPluginHolder = VesselBridgeManager.getVesselPluginHolder(newPluginRegistry);
                if (vesselPluginHolder != null) {
                    FlutterBridgeImpl bridge = vesselPluginHolder.getFlutterBridge();
                    // With an Activity the bridge is bound to that activity's content view; any
                    // other context gets the global binding.
                    if (bridge != null && context instanceof Activity) {
                        bridge.delegate((Activity) context, ((Activity) context).findViewById(android.R.id.content));
                    } else if (bridge != null) {
                        bridge.delegateGlobal();
                    }
                } else {
                    Log.d("FlutterEngineManager", "create engine without VesselPluginHolder exist.");
                }
            }

            // engine is assigned in several branches and is not effectively final, so the
            // anonymous listener needs this final copy to capture it.
            FlutterEngine engine1 = engine;

            engine.addEngineLifecycleListener(new FlutterEngine.EngineLifecycleListener() {
                @Override
                public void onPreEngineRestart() {

                }

                @Override
                public void onEngineWillDestroy() {
                    // Drops the spawned-engine entry for the captured page id when its engine is
                    // about to be destroyed.
                    if (mSpawnFlutterEngines.size() != 0) {
                        if (mSpawnFlutterEngines.get(pageId) != null) {
                            mSpawnFlutterEngines.remove(pageId);
                        }
                    }
                    Log.e("FlutterEngine", "Engine:" + engine1 + "WillDestroy");
                }
            });
        }
        return engine;
    }

    /**
     * Same as the next overload with preload off.
     */
    public FlutterEngine createFlutterEngine(Context context, String viewToken, String extra, PluginRegisterCallback callback) {
        return createFlutterEngine(context, viewToken, extra, callback, false);
    }

    public FlutterEngine createFlutterEngine(Context context, String viewToken, String extra, PluginRegisterCallback callback, boolean preload) {
        return createFlutterEngine(context, viewToken, extra, callback, preload, false);
    }


    /**
     * singleEngineMode is false here, so no stored engine is reused and a new engine is always
     * built.
     */
    private FlutterEngine createFlutterEngine(Context context, String viewToken, String extra, PluginRegisterCallback callback, boolean preload, boolean multiChannel) {

        return createAndReuseFlutterEngine(context, viewToken, extra, callback, preload, false, false);
    }

    /**
     * Builds an engine, or reuses the token's stored one in singleEngineMode, and stores it by
     * token. It cancels any pending destroy, registers plugins once, and either starts the default
     * entrypoint or defers it. Listeners are told only when a new registry was made in this call.
     */
    private FlutterEngine createAndReuseFlutterEngine(Context context, String viewToken, String extra, PluginRegisterCallback callback, boolean preload, boolean multiChannel, boolean singleEngineMode) {
        FlutterJNI flutterJNI = new FlutterJNI();
        FlutterLoader flutterLoader = FlutterLoaderUtils.getFlutterLoader();
        boolean isActivity = context instanceof Activity;

        if (isActivity) {

            final Intent launchIntent = ((Activity) context).getIntent();
            if (launchIntent != null) {
                FlutterShellArgs.fromIntent(launchIntent).toArray();
            }
        }

        TraceUtils.traceBegin("really_engine_create");
        FlutterEngine newEngine = null;

        // Reuse needs all three: a non-empty token, an engine stored for it, and singleEngineMode.
        if (!TextUtils.isEmpty(viewToken) && mFlutterEngines.containsKey(viewToken) && singleEngineMode) {
            newEngine = mFlutterEngines.get(viewToken);
        }
        if (newEngine == null) {
            try {

                String[] shellArg = null;
                // The rendering-mode shell argument is added only for a positive mode; otherwise
                // no extra VM arguments are passed.
                if (VesselEnvironment.glFunctorRenderingMode > 0) {
                    shellArg = new String[]{"--gl-functor-rendering-mode=" + VesselEnvironment.glFunctorRenderingMode};
                }
                // The two false flags turn off automatic plugin registration and waiting for
                // restoration data; plugins come from the callback below. If construction throws,
                // the three-argument constructor is used without the shell argument and with the
                // library's default settings.
                newEngine = new FlutterEngine(context.getApplicationContext(), flutterLoader, flutterJNI, new PlatformViewsController(), shellArg, false, false);
            } catch (Exception e) {
                newEngine = new FlutterEngine(context.getApplicationContext(), flutterLoader, flutterJNI);
            }
        }

        TraceUtils.traceEnd("really_engine_create");
        // Engines built for an empty token are returned but not stored, so they cannot be looked
        // up or destroyed by token.
        if (!TextUtils.isEmpty(viewToken)) {
            mFlutterEngines.put(viewToken, newEngine);
        }
        // Cancels any delayed destroy still queued for this token, so a reused engine is not torn
        // down just after being handed out.
        mHandler.removeCallbacksAndMessages(obtainToken(viewToken));

        // Holds incoming platform messages until the Dart side registers its handlers, so messages
        // sent before Dart starts are not lost.
        newEngine.getDartExecutor().getBinaryMessenger().enableBufferingIncomingMessages();


        // start time in microseconds for the native trace
        long start = System.currentTimeMillis() * 1000L;
        // Stays null when the engine already had a registry, which also suppresses the listener
        // notification at the end.
        ShimPluginRegistry newPluginRegistry = null;
        if (!mPluginRegistrys.containsKey(newEngine)) {
            TraceUtils.traceBegin("plugin_registry");
            newPluginRegistry = new ShimPluginRegistry(newEngine);
            mPluginRegistrys.put(newEngine, newPluginRegistry);
            if (callback != null) {
                // Both callback forms run, the registry-only one first.
                callback.onPluginRegister(newPluginRegistry);
                callback.onPluginRegister(newEngine, newPluginRegistry);
                VesselPluginHolder vesselPluginHolder = VesselBridgeManager.getVesselPluginHolder(newPluginRegistry);
                if (vesselPluginHolder != null) {
                    FlutterBridgeImpl bridge = vesselPluginHolder.getFlutterBridge();
                    if (bridge != null && isActivity) {
                        bridge.delegate((Activity) context, ((Activity) context).findViewById(android.R.id.content));
                    } else if (bridge != null) {
                        bridge.delegateGlobal();
                    }
                } else {
                    Log.d("FlutterEngineManager", "create engine without VesselPluginHolder exist.");
                }
            }
            TraceUtils.traceEnd("plugin_registry");
        }
        // Records the trace from start even when registration was skipped.
        FlutterJNI.nativeTraceEngineInitApmStartAndEnd("plugin_registry", start);
        // Added on every call, including when a stored engine is reused.
        newEngine.getPlugins().add(new TrickLifecyclePlugin());
        if (!TextUtils.isEmpty(viewToken)) {
            ReflectUtils.invokeMethod(FlutterJNI.class, "updateNative", new Class[]{String.class}, new Object[]{extra}, new Object[]{flutterJNI});
        }

        boolean delayExecuteDartEntry = false;
        // If the main looper's pending messages are due more than 100 ms out, the entrypoint is
        // posted for later, capped at 5000 ms. Example: 300 ms runs after 300 ms; 8000 ms runs
        // after 5000 ms. Otherwise the warm-up branch runs.
        if (preload && VesselEnvironment.enableDelayPreCreateEngine) {
            long delay = MessageLooperUtils.getPendingMessagesDelay(SystemClock.uptimeMillis());
            if (delay > 100L) {
                delayExecuteDartEntry = true;
                ThreadUtil.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Looks the engine up again by token when the task runs, and skips it if
                        // nothing is stored or Dart is already running, for example after
                        // obtainFlutterEngine started it directly.
                        FlutterEngine engine = mFlutterEngines.get(viewToken);
                        if (engine != null && engine.getDartExecutor() != null && !engine.getDartExecutor().isExecutingDart()) {
                            TraceUtils.traceBegin("execute_dart_entry_delay");
                            engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
                            TraceUtils.traceEnd("execute_dart_entry_delay");
                            TraceUtils.flushTrace();
                        }
                    }
                }, Math.min(delay, 5000L));
            } else {
                // 字节码预热启动功能
                if (!TextUtils.isEmpty(viewToken)) {
                    // Runs only when a package list exists for the token and the two-argument
                    // updateNative is present; it passes both extra and the list.
                    String pkg = VesselManager.getInstance().getByteCodeWarmUpPkgListStr(viewToken);
                    if (!TextUtils.isEmpty(pkg) && ReflectUtils.getMethod(FlutterJNI.class, "updateNative", new Class[]{String.class, String.class}) != null) {
                        ReflectUtils.invokeMethod(FlutterJNI.class, "updateNative", new Class[]{String.class, String.class}, new Object[]{extra, pkg}, new Object[]{flutterJNI});
                    }
                }
            }
        }

        // The default entrypoint runs now unless it was deferred above or the caller, via
        // multiChannel, will run its own entrypoint.
        if (!delayExecuteDartEntry && !multiChannel) {
            TraceUtils.traceBegin("execute_dart_entry");
            newEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            TraceUtils.traceEnd("execute_dart_entry");
            TraceUtils.flushTrace();
        }
        // notify
        ShimPluginRegistry finalPluginRegistry = newPluginRegistry;
        for (final RouteAppPlugin.IFlutterEngineListener listener : mIFlutterEngineListeners) {
            if (finalPluginRegistry != null) {
                listener.onFlutterEngineCreated(viewToken, newEngine, finalPluginRegistry);
            }
        }
        return newEngine;
    }

    /**
     * Non-preload lookup using the default entrypoint.
     */
    public FlutterEngine obtainFlutterEngine(Context context, String viewToken, String pageId, String extra, PluginRegisterCallback callback) {
        return obtainFlutterEngine(context, viewToken, pageId, extra, callback, false);
    }

    /**
     * Only forwards to createAndRunSpawnEngine, mapping dartEntryName to its entry function.
     */
    public FlutterEngine obtainSpawnEngine(Context context, String viewToken, String pageId, String extra, PluginRegisterCallback callback, boolean preload, String dartEntryName, String libraryUri) {
        return createAndRunSpawnEngine(context, dartEntryName, viewToken, extra, callback, preload, libraryUri, pageId);
    }

    public FlutterEngine obtainFlutterEngine(Context context, String viewToken, String pageId, String extra, PluginRegisterCallback callback, boolean preload) {
        return obtainFlutterEngine(context, viewToken, pageId, extra, callback, preload, null, null);
    }

    /**
     * Returns the engine stored for the token or creates one. A stored engine that is not yet
     * running Dart, such as a preload whose deferred start has not fired, is started here with the
     * given entrypoint. An empty or null token throws.
     */
    public FlutterEngine obtainFlutterEngine(Context context, String viewToken, String pageId, String extra, PluginRegisterCallback callback, boolean preload, String libraryUri, String dartEntryName) {
        if (TextUtils.isEmpty(viewToken)) {
            throw new IllegalArgumentException("viewToken can not be null");
        }
        FlutterEngine result = mFlutterEngines.get(viewToken);
        if (result == null) {
            long startTs = System.currentTimeMillis();
            result = createFlutterEngine(context, viewToken, extra, callback, preload);
            if (!StringUtils.isEmpty(extra)) {
                // The load time is reported only when extra is non-empty and the host returns app
                // info; a missing pluginVersion reads as 0 through optInt.
                int flag = preload ? FLAG_ENGINE_PRELOAD : FLAG_ENGINE_DISABLE_ACCESSIBILITY;
                JSONObject appInfo = VesselServiceRegistry.getService(IHostDynamicService.class).getKernelAppInfo(viewToken);
                if (appInfo != null) {
                    int version = appInfo.optInt("pluginVersion");
                    VesselServiceRegistry.getService(IHostMonitorService.class)
                            .dynamicPackageLoadMonitor(viewToken, version,
                                    System.currentTimeMillis() - startTs, startTs, flag);
                }
            }
        } else {
            if (result.getDartExecutor() != null && !result.getDartExecutor().isExecutingDart()) {
                TraceUtils.traceBegin("execute_dart_entry_direct");
                result.getDartExecutor().executeDartEntrypoint(getEntrypoint(libraryUri, dartEntryName));
                TraceUtils.traceEnd("execute_dart_entry_direct");
                TraceUtils.flushTrace();
            }
        }

        // Recording the page and cancelling the token's queued destroy together keep this engine
        // alive until its pages are gone again.
        addRelatedPages(viewToken, pageId);
        mHandler.removeCallbacksAndMessages(obtainToken(viewToken));
        return result;
    }

    /**
     * A null entry name gives the bundle's default main; otherwise the named function in
     * libraryUri is used.
     */
    private DartExecutor.DartEntrypoint getEntrypoint(String libraryUri, String dartEntryPoint) {
        if (dartEntryPoint != null) {
            FlutterLoader flutterLoader = FlutterLoaderUtils.getFlutterLoader();
            return new DartExecutor.DartEntrypoint(
                    flutterLoader.findAppBundlePath(), libraryUri, dartEntryPoint);
        }
        return DartExecutor.DartEntrypoint.createDefault();
    }

    public PluginRegistry getPluginRegistryOfEngine(FlutterEngine engine) {
        return mPluginRegistrys.get(engine);
    }

    /**
     * Reference comparison; a null engine matches while no host is set.
     */
    public boolean isHostEngine(FlutterEngine engine) {
        return hostEngine == engine;
    }

    /**
     * Schedules a destroy only when the token has a set, this removal leaves it empty, and an
     * engine is stored for the token; a page that was never recorded changes nothing.
     */
    void onPageDestroyed(String viewToken, String pageId) {
        FlutterEngine engine = mFlutterEngines.get(viewToken);
        Set<String> relatedPages = mTokenToPageMap.get(viewToken);

        if (relatedPages != null) {
            relatedPages.remove(pageId);
        }

        if (relatedPages != null && relatedPages.isEmpty() && engine != null) {
            doDelayDestroyEngine(engine, viewToken, false);
        }
    }

    /**
     * For the host, the page is removed and a token-based destroy is queued, which runs only if
     * the set is empty then. Any other engine is queued as a spawn destroy, tagged with the engine
     * itself.
     */
    void onCardPageDestroy(FlutterEngine engine, String viewToken, String pageId) {

        if (isHostEngine(engine)) {
            // 处理清理工作
            Set<String> relatedPages = mTokenToPageMap.get(viewToken);
            if (relatedPages != null) {
                relatedPages.remove(pageId);
            }
            if (engine != null) {
                doDelayDestroyEngine(engine, viewToken, false);
            }
            // The next createAndRunSpawnEngine call builds a new host, even while the old one
            // waits for its delayed destroy.
            hostEngine = null;
        } else {
            if (engine != null) {
                doDelayDestroyEngine(engine, viewToken, true);
            }
        }

    }

    /**
     * The retain time comes from the token's config. A negative value never destroys, zero
     * destroys synchronously, and a positive value queues one message tagged with the token's
     * object, replacing any destroy already pending for that token. A spawned engine's message is
     * tagged with the engine itself, so another page of the token does not cancel it.
     */
    private void doDelayDestroyEngine(final FlutterEngine engine, final String viewToken, boolean isSpawnEngine) {
        RouteAppPlugin.IDestroyConfigProvider provider = RouteAppPlugin.getDestroyConfigProvider();
        RouteDestroyConfig config = null;
        if (provider != null) {
            config = provider.getDestroyConfig(viewToken);
        }
        if (config == null) {
            // Without a provider or a config for this token, the default spawn or non-spawn config
            // is used.
            config = isSpawnEngine ?  RouteDestroyConfig.DEFAULT_SPAWN_CONFIG: RouteDestroyConfig.DEFAULT_CONFIG;
        }
        long delay = config.getRetainTimeMillis();
        Runnable doDestroyEngineRunnable = new Runnable() {
            @Override
            public void run() {
                // A spawned engine is destroyed directly. A token engine is destroyed only if its
                // page set is still empty when the task runs, so a page recorded meanwhile keeps
                // it.
                if (isSpawnEngine) {
                    doDestroyEngine(engine, viewToken);
                } else {
                    Set<String> relatedPages = mTokenToPageMap.get(viewToken);
                    if (relatedPages != null && relatedPages.isEmpty()) {
                        destroyEngine(viewToken);
                    }
                }
            }
        };

        // a negative retain time means do not destroy
        if (delay >= 0) {
            if (delay == 0) {
                doDestroyEngineRunnable.run();
            } else {
                // Example: two spawned engines under one token each get their own tag, while a
                // second non-spawn destroy for that token replaces the first.
                Object token = isSpawnEngine ? engine : obtainToken(viewToken);
                mHandler.removeCallbacksAndMessages(token);
                Message message = Message.obtain(mHandler, doDestroyEngineRunnable);
                message.obj = token;
                mHandler.sendMessageDelayed(message, delay);
            }
        }
    }

    /**
     * Lazily creates one tag object per token and returns the same object on later calls, which is
     * what makes cancellation by tag work.
     */
    private Object obtainToken(String viewToken) {
        Object result;
        if (mTokens.containsKey(viewToken)) {
            result = mTokens.get(viewToken);
        } else {
            result = new Object();
            mTokens.put(viewToken, result);
        }
        return result;
    }

    public FlutterEngine getEngine(String viewToken) {
        return mFlutterEngines.get(viewToken);
    }

    public boolean hasEngine(String viewToken) {
        return mFlutterEngines.containsKey(viewToken);
    }

    /**
     * Destroys without touching the token map; listeners receive a null token.
     */
    void destroyEngine(FlutterEngine engine) {
        doDestroyEngine(engine, null);
    }

    /**
     * Removes the token's engine first, then destroys it; if none was stored, doDestroyEngine
     * returns at once. The token's page set is left as it is.
     */
    public void destroyEngine(String viewToken) {
        FlutterEngine engine = mFlutterEngines.remove(viewToken);
        doDestroyEngine(engine, viewToken);
    }

    /**
     * Returns the stored set itself, not a copy, so callers see and make live changes.
     */
    public Set<String> getRelatedPages(String viewToken) {
        return mTokenToPageMap.get(viewToken);
    }

    /**
     * The engine is destroyed before its registry is removed and unhooked from app lifecycle
     * events; listeners then receive the registry, which may be null if none was recorded.
     */
    private void doDestroyEngine(FlutterEngine engine, String viewToken) {
        if (engine == null) return;

        engine.destroy();

        PluginRegistry pluginRegistry = mPluginRegistrys.remove(engine);
        AppLifecycleManager.removeAppLifecycleListener(pluginRegistry);

        for (final RouteAppPlugin.IFlutterEngineListener listener : mIFlutterEngineListeners) {
            listener.onFlutterEngineDestroyed(viewToken, engine, pluginRegistry);
        }
    }

    /**
     * Listeners are notified in the order they were added.
     */
    public void addFlutterEngineListener(RouteAppPlugin.IFlutterEngineListener listener) {
        mIFlutterEngineListeners.add(listener);
    }

    public void removeFlutterEngineListener(RouteAppPlugin.IFlutterEngineListener listener) {
        mIFlutterEngineListeners.remove(listener);
    }

    /**
     * Levels below TRIM_MEMORY_RUNNING_LOW are ignored. Only engines stored by token are warned;
     * engines held only in the spawn map are not.
     */
    public void NotifyOnTrimMemory(int level) {
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            return;
        }
        for (FlutterEngine engine : mFlutterEngines.values()) {
            engine.getDartExecutor().notifyLowMemoryWarning();
            engine.getSystemChannel().sendMemoryPressureWarning();
        }
    }
}
