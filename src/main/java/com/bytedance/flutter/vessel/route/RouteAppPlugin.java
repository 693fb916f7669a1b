/*
 * One instance exists per engine; registerWith creates it and publishes it in the registrar, so
 * getRouteAppPluginFromRegistry can find it from the engine's registry. Outgoing calls pack a map
 * keyed by uniqueRouteName and invoke methods on the vessel_route channel. Incoming calls are
 * dispatched in onMethodCall to the page callbacks registered under the same names, which are held
 * only weakly. Static fields hold settings shared by every engine: the native route handler, the
 * screenshot flag, the destroy-config provider and the last pre-created view.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.flutter.vessel.route.v2.DynamicFlutterViewBuilderV2;
import com.bytedance.flutter.vessel.route.v2.DynamicFlutterViewV2;
import com.bytedance.flutter.vessel.route.v2.FlutterEngineManager;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;

import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The route channel of one engine. The platform asks Dart to navigate to, show and pop pages, each
 * named by its unique route name; Dart tells the platform when the channel is ready and asks a page
 * to finish, to hide its cover or to rename itself, and asks for native routes.
 */
public class RouteAppPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Both directions use this one channel name, so the Dart side must listen on the same name.
     */
    public static final String CHANNEL = "vessel_route";
    /**
     * valuePublishedByPlugin finds the instance only when the registrar that published it was
     * obtained for this same key.
     */
    private static final String KEY = RouteAppPlugin.class.getName();

    /**
     * Shared by all engines; while it is null, openNativeRoute answers false.
     */
    private static INativeRouteHandler sNativeRouteHandler;
    private static boolean sIsUseSystemScreenshot;
    private static IDestroyConfigProvider sDestroyConfigProvider;
    /**
     * Holds the view from the latest preCreateFlutterView call; each call overwrites it for every
     * engine.
     */
    private static DynamicFlutterViewV2 sPreCreatedView;

    private final PluginRegistry.Registrar mRegistrar;
    private final MethodChannel mChannel;
    /**
     * Weak references mean a page that is gone without unregistering is skipped rather than kept
     * alive. Entries are only overwritten, or moved on rename.
     */
    private final Map<String, WeakReference<IRouteCallback>> mRouteCallbacks = new HashMap<>();
    /**
     * Set when Dart sends routeChannelReady and not reset by hotRestart.
     */
    private boolean mRouteChannelReady;

    private RouteAppPlugin(PluginRegistry.Registrar registrar) {
        mRegistrar = registrar;
        mChannel = new MethodChannel(registrar.messenger(), CHANNEL);
        // The handler is set in the constructor, so Dart's calls are handled as soon as the
        // instance exists.
        mChannel.setMethodCallHandler(this);
    }

    /** Adds the route channel to the engine behind registrar. */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        registrar.publish(new RouteAppPlugin(registrar));
    }

    public static RouteAppPlugin getRouteAppPluginFromRegistry(PluginRegistry registry) {
        // Null when the registry is null or nothing was published under KEY.
        return registry == null ? null : registry.<RouteAppPlugin>valuePublishedByPlugin(KEY);
    }

    public static void init(INativeRouteHandler nativeRouteHandler) {
        sNativeRouteHandler = nativeRouteHandler;
    }

    public static void setIsUseSystemScreenshot(boolean useSystemScreenshot) {
        sIsUseSystemScreenshot = useSystemScreenshot;
    }

    public static boolean isUseSystemScreenshot() {
        return sIsUseSystemScreenshot;
    }

    public static void setDestroyConfigProvider(IDestroyConfigProvider provider) {
        sDestroyConfigProvider = provider;
    }

    public static IDestroyConfigProvider getDestroyConfigProvider() {
        return sDestroyConfigProvider;
    }

    /** Warms up an engine for bundleName ("flutter" when empty) and its plugins. */
    public static void preCreateFlutterEngine(Activity activity, String bundleName, String dynamicDillPath,
                                              PluginRegisterCallback callback) {
        // The returned engine is ignored here.
        FlutterEngineManager.getInstance().obtainFlutterEngine(activity, bundleName, "", dynamicDillPath, callback, true);
    }

    public static void preCreateFlutterView(Activity activity, IPluginRegistrantCallback callback,
                                            FlutterViewTransHelper.ViewType viewType) {
        // Defaults to the bundle name flutter with no dynamic kernel path.
        preCreateFlutterView(activity, callback, viewType, "flutter", null);
    }

    /** Warms up a view on an engine for bundleName; callback registers the plugins through the view. */
    public static void preCreateFlutterView(Activity activity, IPluginRegistrantCallback callback,
                                            FlutterViewTransHelper.ViewType viewType, String bundleName,
                                            String dynamicDillPath) {
        // Unlike preCreateFlutterEngine, no plugin callback is passed for the engine; plugins are
        // registered afterwards through the view's callback.
        FlutterEngine engine = FlutterEngineManager.getInstance()
                .obtainFlutterEngine(activity, bundleName, "", dynamicDillPath, null, true);
        // TEXTURE selects texture rendering; SURFACE and null both give surface.
        DynamicFlutterViewV2 view = new DynamicFlutterViewBuilderV2(activity)
                .setRenderMode(viewType == FlutterViewTransHelper.ViewType.TEXTURE ? RenderMode.texture : RenderMode.surface)
                .build();
        view.attachToFlutterEngine(engine);
        sPreCreatedView = view;
        if (callback != null) {
            // Runs after the view is attached, so the callback sees a view already bound to its
            // engine.
            callback.onRegisterPlugins(view);
        }
    }

    public void registerRouteCallback(String uniqueRouteName, IRouteCallback callback) {
        // A second registration under the same name replaces the first. Only a weak reference is
        // kept, so the caller must hold the callback itself for as long as the page lives.
        mRouteCallbacks.put(uniqueRouteName, new WeakReference<>(callback));
    }

    public boolean isRouteChannelReady() {
        return mRouteChannelReady;
    }

    public void navigateTo(String route, String uniqueRouteName, Object params, MethodChannel.Result result) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("route", route);
        arguments.put("uniqueRouteName", uniqueRouteName);
        arguments.put("params", params);
        // params is sent to Dart as given, so it must be a type the channel's codec can encode;
        // result receives Dart's reply.
        mChannel.invokeMethod("navigateTo", arguments, result);
    }

    public void showPage(String uniqueRouteName, MethodChannel.Result result) {
        mChannel.invokeMethod("showPage", routeArguments(uniqueRouteName), result);
    }

    public void popFlutter(String uniqueRouteName) {
        // Invoked without a result callback, so Dart's reply or error is never seen here.
        mChannel.invokeMethod("popFlutter", routeArguments(uniqueRouteName));
    }

    /** Tells Dart a page's lifecycle state: appear, disappear or destroy. */
    public void notifyPageLifecycle(String uniqueRouteName, String state) {
        Map<String, Object> arguments = routeArguments(uniqueRouteName);
        arguments.put("state", state);
        // Dart receives, for example, uniqueRouteName page_1 with state appear.
        mChannel.invokeMethod("onPageLifecycle", arguments);
    }

    /** Tells Dart the app went to the background or came back. */
    public void notifyAppLifecycle(boolean isBackground) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("background", isBackground);
        mChannel.invokeMethod("onAppLifecycle", arguments);
    }

    private static Map<String, Object> routeArguments(String uniqueRouteName) {
        // Returns a fresh mutable map each time, so callers such as notifyPageLifecycle can add
        // keys to it.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("uniqueRouteName", uniqueRouteName);
        return arguments;
    }

    private IRouteCallback callbackOf(MethodCall call) {
        // Null when no page registered the name or when its callback has been collected.
        WeakReference<IRouteCallback> ref = mRouteCallbacks.get(call.<String>argument("uniqueRouteName"));
        return ref == null ? null : ref.get();
    }

    private List<IRouteCallback> liveCallbacks() {
        // Copying into a new list means a callback that registers or renames a route does not
        // change the map while it is being iterated.
        List<IRouteCallback> callbacks = new ArrayList<>();
        for (WeakReference<IRouteCallback> ref : mRouteCallbacks.values()) {
            if (ref.get() != null) {
                callbacks.add(ref.get());
            }
        }
        return callbacks;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "routeChannelReady":
                // Recorded before notifying, so a callback that checks isRouteChannelReady already
                // sees true.
                mRouteChannelReady = true;
                for (IRouteCallback callback : liveCallbacks()) {
                    callback.onRouteChannelReady();
                }
                result.success(true);
                break;
            case "hotRestart":
                // Notifies every live page and leaves mRouteChannelReady as it was.
                for (IRouteCallback callback : liveCallbacks()) {
                    callback.onHotRestart();
                }
                result.success(true);
                break;
            case "finishPage":
            case "hideCoverView":
            case "updateUniqueRouteName": {
                // These three calls need the page named by uniqueRouteName; an unknown or
                // collected page gets a no_page error.
                IRouteCallback callback = callbackOf(call);
                if (callback == null) {
                    result.error("no_page", "no page " + call.argument("uniqueRouteName"), null);
                    return;
                }
                if ("finishPage".equals(call.method)) {
                    callback.finishPage(call.<Map<String, Object>>argument("params"));
                } else if ("hideCoverView".equals(call.method)) {
                    callback.hideCoverView();
                } else {
                    String newName = call.argument("newUniqueRouteName");
                    // Moves the weak reference to the new name before the page is told. Example:
                    // after renaming page_1 to page_2, later calls naming page_2 find the page,
                    // while calls naming page_1 get no_page.
                    mRouteCallbacks.put(newName, mRouteCallbacks.remove(call.<String>argument("uniqueRouteName")));
                    callback.updateUniqueRouteName(newName);
                }
                result.success(true);
                break;
            }
            case "openNativeRoute": {
                // Without a handler, Dart gets false rather than an error.
                if (sNativeRouteHandler == null) {
                    result.success(false);
                    return;
                }
                Activity activity = mRegistrar.activity();
                // Uses the registrar's activity when one is attached, and the registrar's context
                // otherwise.
                Context context = activity != null ? activity : mRegistrar.context();
                sNativeRouteHandler.handleNativeRoute(context, call.<String>argument("schema"),
                        call.<Map<String, Object>>argument("params"));
                // True means the handler was called, not that the route actually opened.
                result.success(true);
                break;
            }
            default:
                // Unknown method names get notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented();
        }
    }

    /** A page shown by a route of this channel. */
    public interface IRouteCallback {
        void finishPage(Map<String, Object> params);

        void hideCoverView();

        void updateUniqueRouteName(String uniqueRouteName);

        String getDillPluginName();

        void onHotRestart();

        void onRouteChannelReady();
    }

    /**
     * Called with the view token, engine and registry when an engine is created or destroyed.
     */
    public interface IFlutterEngineListener {
        void onFlutterEngineCreated(String viewToken, FlutterEngine engine, PluginRegistry registry);

        void onFlutterEngineDestroyed(String viewToken, FlutterEngine engine, PluginRegistry registry);
    }

    /** The retain time of viewToken's engine; null for the default. */
    public interface IDestroyConfigProvider {
        RouteDestroyConfig getDestroyConfig(String viewToken);
    }

    /**
     * Receives the pre-created view once per preCreateFlutterView call, after it is attached to
     * its engine.
     */
    public interface IPluginRegistrantCallback {
        void onRegisterPlugins(View view);
    }
}
