package com.bytedance.flutter.vessel.route.v2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.engine.TrickLifecyclePlugin;
import com.bytedance.flutter.vessel.monitor.IPageInfo;
import com.bytedance.flutter.vessel.monitor.detail.PageLaunchMonitor;
import com.bytedance.flutter.vessel.route.ActivityStack;
import com.bytedance.flutter.vessel.route.AppLifecycleManager;
import com.bytedance.flutter.vessel.route.PageLifecycleManager;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;
import com.bytedance.flutter.vessel.support.Fragment;
import com.bytedance.flutter.vessel.utils.RouteUtils;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;

import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DynamicFlutterFragmentV2 extends Fragment implements IPageInfo, ActivityStack.AppLifecycleListener, RouteAppPlugin.IRouteCallback {
    private static final String TAG = "FC_BASE";
    private static final String KEY_UNIQUE_ROUTE_NAME = "key_unique_route_name";

    /**
     * Packs the route, params, dill path and view token under the same keys that onCreate reads.
     * dartEntrypoint and dartEntrypointLibrary are not set here, so onCreate reads null for them
     * unless a caller adds those keys itself. It takes effect only if called before onCreate,
     * which is where the arguments are read.
     */
    public static void applyArguments(DynamicFlutterFragmentV2 fragment, String route,
                                      Serializable params,
                                      String dynamicDillPath, String viewToken) {
        Bundle arguments = new Bundle();
        arguments.putString("route", route);
        arguments.putSerializable("params", params);
        arguments.putString("package_dill_path", dynamicDillPath);
        arguments.putString("viewToken", viewToken);
        fragment.setArguments(arguments);
    }

    protected String mRoute;
    protected Object mParams;
    protected String mDynamicDillPath;

    // 用于标识预创建的引擎
    protected String mViewToken;

    protected FlutterEngine mFlutterEngine;
    protected PluginRegistry mPluginRegistry;
    protected PageLifecycleManager mPageLifecycleManager;
    /**
     * Set true only by onRouteResultSuccess after a success reply to navigateTo or showPage, and
     * cleared by popRoute and onHotRestart; it decides whether onShowFragment pushes the route or
     * only shows it again.
     */
    protected boolean mIsRoutePushed = false;
    /**
     * Becomes true on the first setUserVisibleHint call; from then on, showing the page also
     * requires getUserVisibleHint() to be true.
     */
    protected boolean mUsedInViewPager = false;
    /**
     * Set by onShowFragment before routing; pushRoute, showPage and hideCoverView do nothing while
     * it is false.
     */
    protected boolean mFlutterViewIsAttached = false;
    protected boolean mOnActivityCreatedCalled = false;
    /**
     * True when a view token is present and FlutterEngineManager already holds an engine for it;
     * the cover is then skipped unless mAlwaysShowCoverBeforeRouteSuccess is set.
     */
    protected boolean mEngineIsPreCreated = false;
    /**
     * Guards the one-time setup in tryPrepareFlutterEnv; onShowFragment and onHideFragment return
     * false until it is true, because they use the engine, registry and page lifecycle manager
     * created there.
     */
    protected boolean mFlutterEnvIsPrepared = false;
    protected boolean mAlwaysShowCoverBeforeRouteSuccess = false;
    protected boolean mAutoHideCover = true;
    protected DynamicFlutterViewV2 mDynamicFlutterView;

    /**
     * 额外的Dart入口，用于多入口场景
     */
    protected String mDartEntrypoint;

    /**
     * 额外的DartEntrypoint入口类的library名，如果没有可以不传
     */
    protected String mDartEntrypointLibrary;

    /**
     * 为每次打开的页面提供唯一的标识符
     */
    protected String mUniqueRouteName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored state takes precedence over arguments, so the unique route name survives
        // recreation instead of being generated again by RouteUtils.
        if (savedInstanceState != null) {
            mRoute = savedInstanceState.getString("route");
            mParams = savedInstanceState.getSerializable("params");
            mDynamicDillPath = savedInstanceState.getString("package_dill_path");
            mViewToken = savedInstanceState.getString("viewToken");
            mDartEntrypoint = savedInstanceState.getString("dartEntrypoint");
            mDartEntrypointLibrary = savedInstanceState.getString("dartEntrypointLibrary");
            mUniqueRouteName = savedInstanceState.getString(KEY_UNIQUE_ROUTE_NAME);
        } else {
            if (getArguments() != null) {
                //noinspection ConstantConditions
                mRoute = getArguments().getString("route");
                mParams = getArguments().getSerializable("params");
                mDynamicDillPath = getArguments().getString("package_dill_path");
                mViewToken = getArguments().getString("viewToken");
                mDartEntrypoint = getArguments().getString("dartEntrypoint");
                mDartEntrypointLibrary = getArguments().getString("dartEntrypointLibrary");
                // A fresh unique name is derived only on first creation; it keys the monitor
                // records, the route callback, the page lifecycle manager and the engine manager
                // calls.
                mUniqueRouteName = RouteUtils.getUniqueRouteName(mRoute, this);
            }
        }
        // Any non-Map params, including null, are replaced by an empty HashMap so the (Map) cast
        // passed to PageLaunchMonitor cannot throw; for example, a String payload is dropped and
        // the page gets an empty map.
        if (mParams == null || !(mParams instanceof Map)) {
            mParams = new HashMap();
        }
        PageLaunchMonitor.recordTimestamp(mUniqueRouteName, "start_create_container");
        PageLaunchMonitor.notifyOnCreate((Map) mParams, mUniqueRouteName, this);
        // This check comes after the monitor calls, so a page with a null or empty route is still
        // recorded before the exception. A missing arguments Bundle also ends here, because mRoute
        // stays null.
        if (mRoute == null || mRoute.length() == 0) {
            throw new IllegalArgumentException("route is empty");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the keys onCreate reads plus the unique route name, so a recreated fragment keeps
        // the same page identity.
        outState.putString("route", mRoute);
        outState.putSerializable("params", (Serializable) mParams);
        outState.putString("package_dill_path", mDynamicDillPath);
        outState.putString("viewToken", mViewToken);
        outState.putString("dartEntrypoint", mDartEntrypoint);
        outState.putString("dartEntrypointLibrary", mDartEntrypointLibrary);
        outState.putString(KEY_UNIQUE_ROUTE_NAME, mUniqueRouteName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, this + " onCreateView");
        // When the fragment's view is rebuilt, for example on return from the back stack, the
        // existing view is reused. Removing the listener before adding it keeps exactly one
        // registration.
        if (mDynamicFlutterView != null) {
            mDynamicFlutterView.removeOnFirstFrameRenderedListener(mFirstFrameListener);
            mDynamicFlutterView.addOnFirstFrameRenderedListener(mFirstFrameListener);
            return mDynamicFlutterView;
        }
        DynamicFlutterViewBuilderV2 builder = createFlutterViewBuilder();

        // Any positive glFunctorRenderingMode switches the builder to functor rendering; zero or a
        // negative value keeps the builder's default.
        if (VesselEnvironment.glFunctorRenderingMode > 0) {
            builder.setRenderMode(RenderMode.functor);
        }
        mDynamicFlutterView = builder.build();
        // With screenshot covers enabled, the Flutter surface is transparent, so the cover shown
        // in onHideFragment is what stays visible.
        if (showScreenShotWhenHide()) {
            mDynamicFlutterView.setTransparentBackground();
        }
        mDynamicFlutterView.addOnFirstFrameRenderedListener(mFirstFrameListener);
        return mDynamicFlutterView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, this + " onActivityCreated");

        // Marks the activity as available before setup is attempted; tryPrepareFlutterEnv refuses
        // to run without this flag, since attachActivity needs getActivity().
        mOnActivityCreatedCalled = true;
        tryPrepareFlutterEnv();

        PageLaunchMonitor.recordTimestamp(mUniqueRouteName, "end_create_container");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, this + " onResume");
        // Inside a ViewPager, a resumed but off-screen page stays hidden; setUserVisibleHint shows
        // it later.
        if (mUsedInViewPager && !getUserVisibleHint()) {
            Log.d(TAG, this + " mUsedInViewPager && !getUserVisibleHint(), return");
            return;
        }
        onShowFragment();
    }

    /**
     * Returns the class name of the top activity of the first running task reported by
     * ActivityManager, or null when that list is null.
     */
    public static String getTopActivityName(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
        // 应用程序位于堆栈的顶层
        if (info != null) {
            return info.get(0).topActivity.getClassName();
        }
        return null;
    }

    @Override
    public void onPause() {
        // Hides before delegating to super.onPause; because fromBackGround is false, the engine
        // detach is deferred rather than immediate.
        Log.d(TAG, this + " onPause");
        onHideFragment(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, this + " onDestroyView");
        // Page teardown is tied to the engine existing, that is, to tryPrepareFlutterEnv having
        // completed; popRoute does nothing unless the route was pushed. The view object is kept
        // and only its first-frame listener is removed, so onCreateView can reuse it.
        if (mFlutterEngine != null) {
            mPageLifecycleManager.onDestroy();
            PageLaunchMonitor.notifyOnDestroy(mUniqueRouteName, mIsRoutePushed);
            popRoute();
        }
        if (mDynamicFlutterView != null) {
            mDynamicFlutterView.removeOnFirstFrameRenderedListener(mFirstFrameListener);
        }
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, this + " onDestroy");

        // Without a view token, the engine belongs to this fragment alone and is destroyed; with a
        // token, the manager is only told which page left, by view token and unique route name.
        if (TextUtils.isEmpty(mViewToken)) {
            FlutterEngineManager.getInstance().destroyEngine(mFlutterEngine);
        } else {
            FlutterEngineManager.getInstance().onPageDestroyed(mViewToken, mUniqueRouteName);
        }
        mFlutterEngine = null;
        ActivityStack.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, this + " setUserVisibleHint " + isVisibleToUser);

        // Any call marks the fragment as hosted in a ViewPager, which changes the visibility
        // checks in onResume, tryPrepareFlutterEnv and continuePushRouteAfterIntercept.
        mUsedInViewPager = true;
        if (isVisibleToUser) {
            // A visible hint that arrives before resume is ignored here; onResume shows the page
            // instead.
            if (!isResumed()) {
                Log.d(TAG, this + " !isResumed(), return");
                return;
            }
            onShowFragment();
        } else {
            onHideFragment(false);
        }
    }

    /**
     * Runs once, after onActivityCreated, and returns true only on the call that completes setup.
     * If interruptFlutterEnvPrepare vetoes, the cover is shown and mFlutterEnvIsPrepared stays
     * false, so a later call can finish the setup.
     */
    protected boolean tryPrepareFlutterEnv() {
        Log.d(TAG, this + " tryPrepareFlutterEnv");
        if (!mOnActivityCreatedCalled) {
            Log.d(TAG, this + " !mIsActivityCreated, return");
            return false;
        }
        if (mFlutterEnvIsPrepared) {
            Log.d(TAG, this + " mFlutterEnvIsPrepared, return");
            return false;
        }

        if (interruptFlutterEnvPrepare()) {
            Log.d(TAG, this + " interruptFlutterEnvPrepare, return");
            mDynamicFlutterView.showCover();
            return false;
        }

        // Both a non-empty token and a registered engine are needed; for example, a token with no
        // engine yet counts as not pre-created, so the cover is shown.
        mEngineIsPreCreated = !TextUtils.isEmpty(mViewToken) && FlutterEngineManager.getInstance().hasEngine(mViewToken);//当前是否有预创建的引擎
        Log.d(TAG, this + " engineIsPreCreated " + mEngineIsPreCreated + " for view token: " + mViewToken);
        if (!mEngineIsPreCreated || mAlwaysShowCoverBeforeRouteSuccess) {
            mDynamicFlutterView.showCover();
        }

        // The engine must exist before the registry lookup and attachActivity, since both read it.
        mFlutterEngine = createFlutterEngine();
        mPluginRegistry = FlutterEngineManager.getInstance().getPluginRegistryOfEngine(mFlutterEngine);

        // Registers this fragment as the route callback under its unique route name; without a
        // registry or a plugin, no callback is registered.
        if (mPluginRegistry != null) {
            RouteAppPlugin routeAppPlugin = RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
            if (routeAppPlugin != null) {
                routeAppPlugin.registerRouteCallback(mUniqueRouteName, this);
            }
        }

        attachActivity();
        ActivityStack.getInstance().addListener(this);
        AppLifecycleManager.addAppLifecycleListener(getActivity(), mPluginRegistry);
        mPageLifecycleManager = new PageLifecycleManager(mUniqueRouteName, mPluginRegistry);
        mFlutterEnvIsPrepared = true;

        // If onResume or a visible hint arrived before setup finished, onShowFragment returned
        // false at that time, so the page is shown here once it is visible under the same rules as
        // onResume.
        if (mUsedInViewPager) {
            if (isResumed() && getUserVisibleHint()) {
                onShowFragment();
            }
        } else {
            if (isResumed()) {
                onShowFragment();
            }
        }
        return true;
    }

    @Override
    public void onLifecycleChanged(boolean isBackground) {
        // Only backgrounding is handled, and it detaches the view at once instead of after a
        // delay; returning to the foreground is left to onResume.
        if (isBackground) {
            onHideFragment(true);
        }
    }

    /**
     * Attaches the view to the engine and routes the page; it returns true only when a push or
     * show request was sent, after which the page lifecycle manager reports appear. A false return
     * without interception means routing is retried later, for example by onRouteChannelReady.
     */
    protected boolean onShowFragment() {
        Log.d(TAG, this + " onShowFragment");
        if (!mFlutterEnvIsPrepared) {
            Log.d(TAG, this + " !mFlutterEnvIsPrepared, return");
            return false;
        }

        mFlutterViewIsAttached = true;
        attachActivity();

        // Cancels every pending detach started by an earlier onHideFragment: the delayed runnable,
        // the draw listener and the frame callback. A quick hide followed by a show therefore does
        // not detach the view it has just attached.
        mDynamicFlutterView.mCoverView.removeCallbacks(detachRunnable);
        mDynamicFlutterView.attachToFlutterEngine(mFlutterEngine);
        // Delegates the bridge to the current activity and view on every show.
        if (mPluginRegistry != null && getActivity() != null && mDynamicFlutterView != null) {
            FlutterBridgeImpl flutterBridge = VesselBridgeManager.getVesselPluginHolder(mPluginRegistry).getFlutterBridge();
            if (flutterBridge != null) {
                flutterBridge.delegate(getActivity(), mDynamicFlutterView);
            }
        }
        mDynamicFlutterView.mCoverView.getViewTreeObserver().removeOnDrawListener(lastListener);
        Choreographer.getInstance().removeFrameCallback(detachCallback);

        if (mIsRoutePushed) {
            if (showPage()) {
                mPageLifecycleManager.onAppear();
                return true;
            }
        } else {
            // When interceptPushRoute returns true, nothing is sent, and
            // continuePushRouteAfterIntercept is the way to resume the push.
            if (!interceptPushRoute()) {
                if (pushRoute()) {
                    mPageLifecycleManager.onAppear();
                    return true;
                }
            } else {
                Log.d(TAG, "pushRoute call is intercepted");
            }
        }
        return false;
    }

    /**
     * Applies the same visibility rules as tryPrepareFlutterEnv before pushing, so it may be
     * called at any time; it returns false while the page is hidden or while pushRoute refuses.
     */
    protected boolean continuePushRouteAfterIntercept() {
        Log.d(TAG, "continuePushRouteAfterIntercept");
        if (mUsedInViewPager) {
            if (isResumed() && getUserVisibleHint()) {
                if (pushRoute()) {
                    mPageLifecycleManager.onAppear();
                    return true;
                }
            }
        } else {
            if (isResumed()) {
                if (pushRoute()) {
                    mPageLifecycleManager.onAppear();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draw listener most recently installed by onHideFragment, kept so onShowFragment, the
     * background path and detachRunnable can remove it; it is null until the first deferred hide.
     */
    ViewTreeObserver.OnDrawListener lastListener = null;
    protected boolean onHideFragment(boolean fromBackGround) {
        Log.d(TAG, this + " onHideFragment, fromBackGround=" + fromBackGround);
        if (!mFlutterEnvIsPrepared) {
            Log.d(TAG, this + " !mFlutterEnvIsPrepared, return");
            return false;
        }

        if (showScreenShotWhenHide()) {
            mDynamicFlutterView.showCover();
        }
        // The first onDraw after installation is skipped and the next one posts detachCallback
        // once. For example: hide, draw 1 is skipped, draw 2 posts the callback, and the next
        // frame detaches.
        ViewTreeObserver.OnDrawListener listener = new ViewTreeObserver.OnDrawListener() {
            boolean frist = true;
            boolean hasDetach = false;

            @Override
            public void onDraw() {
                if (!frist && !hasDetach) {
                    hasDetach = true;
                    Choreographer.getInstance().postFrameCallback(detachCallback);
                }
                frist = false;
            }
        };

        // Disappear is reported before either detach path, even while the view stays attached
        // during the delay.
        mPageLifecycleManager.onDisappear();

        // Backgrounding detaches immediately and never installs the listener just built; the
        // engine leaves the activity only when the activity is finishing.
        if (fromBackGround) {
            mDynamicFlutterView.mCoverView.getViewTreeObserver().removeOnDrawListener(lastListener);
            mDynamicFlutterView.detachFromFlutterEngine();
            if (getActivity() != null && getActivity().isFinishing()) {
                mFlutterEngine.getActivityControlSurface().detachFromActivity();
            }
            return true;
        }

        // Otherwise the detach is deferred: whichever comes first, the second cover draw or the
        // timer from getDelayDetachEngineTime (300 ms by default), runs detachRunnable. Any
        // pending runnable is removed first so timers do not pile up.
        lastListener = listener;
        mDynamicFlutterView.mCoverView.getViewTreeObserver().addOnDrawListener(listener);
        mDynamicFlutterView.mCoverView.removeCallbacks(detachRunnable);
        mDynamicFlutterView.mCoverView.postDelayed(detachRunnable, getDelayDetachEngineTime());

        return true;
    }

    public String getUniquePageName() {
        return mUniqueRouteName;
    }

    /**
     * Removes its own delayed post and the draw listener so the other trigger does not detach
     * again, detaches the engine from a finishing activity, then detaches the view.
     */
    Runnable detachRunnable = new Runnable() {
        @Override
        public void run() {
            mDynamicFlutterView.mCoverView.removeCallbacks(this);
            mDynamicFlutterView.mCoverView.getViewTreeObserver().removeOnDrawListener(lastListener);

            if (getActivity() != null && getActivity().isFinishing()) {
                mFlutterEngine.getActivityControlSurface().detachFromActivity();
            }
            mDynamicFlutterView.detachFromFlutterEngine();
        }
    };

    /**
     * Runs detachRunnable on the frame after the second cover draw.
     */
    Choreographer.FrameCallback detachCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            detachRunnable.run();
        }
    };

    /**
     * Needs mFlutterEngine and getActivity() to be non-null; it is called during setup and again
     * on every show, passing the activity's lifecycle along.
     */
    protected void attachActivity() {
        Log.d(TAG, this + " attachActivity");
        TrickLifecyclePlugin.tryAttachActivity(mFlutterEngine.getActivityControlSurface(),
                getActivity(), getActivity().getLifecycle());
    }

    /**
     * push route
     */
    protected boolean pushRoute() {
        // Sends navigateTo only when setup is done, the view is attached, the route is not yet
        // pushed and the route channel is ready; each failed check returns false. mIsRoutePushed
        // is set later, when the success reply arrives, not here.
        Log.d(TAG, this + " tryPushCurrentRoute");
        if (!mFlutterEnvIsPrepared) {
            Log.d(TAG, this + " !mFlutterEnvIsPrepared, return");
            return false;
        }
        if (!mFlutterViewIsAttached) {
            Log.d(TAG, this + " !mFlutterViewIsAttached, return");
            return false;
        }
        if (mIsRoutePushed) {
            Log.d(TAG, this + " mIsRoutePushed, return");
            return false;
        }
        RouteAppPlugin plugin = RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
        if (plugin == null) {
            Log.d(TAG, this + " plugin == null, return");
            return false;
        }
        if (!plugin.isRouteChannelReady()) {
            Log.d(TAG, this + " !plugin.isRouteChannelReady(), return");
            return false;
        }
        if (mPluginRegistry == null) {
            Log.d(TAG, this + " mPluginRegistry == null, return");
            return false;
        }

        plugin.navigateTo(mRoute, mUniqueRouteName, mParams, mRouteResultCallback);
        return true;
    }

    /**
     * present or show current route
     */
    protected boolean showPage() {
        // Shows an already pushed page again by its unique route name, under the same readiness
        // checks as pushRoute; its success reply also goes through onRouteResultSuccess and hides
        // the cover.
        Log.d(TAG, this + " showPage");
        if (!mFlutterEnvIsPrepared) {
            Log.d(TAG, this + " !mFlutterEnvIsPrepared, return");
            return false;
        }
        if (!mFlutterViewIsAttached) {
            Log.d(TAG, this + " !mPageIsReallyUsing, return");
            return false;
        }
        if (mPluginRegistry == null) {
            Log.d(TAG, this + " mPluginRegistry == null, return");
            return false;
        }

        RouteAppPlugin plugin = RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
        if (plugin == null) {
            Log.d(TAG, this + " plugin == null, return");
            return false;
        }
        if (!plugin.isRouteChannelReady()) {
            Log.d(TAG, this + " !plugin.isRouteChannelReady(), return");
            return false;
        }

        plugin.showPage(mUniqueRouteName, mRouteResultCallback);
        return true;
    }

    protected boolean popRoute() {
        // Only a pushed route is popped; the flag is cleared right after popFlutter, without
        // waiting for a reply.
        if (!mIsRoutePushed) {
            return false;
        }
        Log.d(TAG, this + " popRoute");
        if (!mFlutterEnvIsPrepared) {
            Log.d(TAG, this + " !mFlutterEnvIsPrepared, return");
            return false;
        }
        if (mPluginRegistry == null) {
            Log.d(TAG, this + " mPluginRegistry == null, return");
            return false;
        }
        RouteAppPlugin plugin = RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
        if (plugin == null) {
            Log.d(TAG, this + " plugin == null, return");
            return false;
        }
        plugin.popFlutter(mUniqueRouteName);
        mIsRoutePushed = false;
        return true;
    }

    @Override
    public void onHotRestart() {
        Log.d(TAG, this + " onHotRestart");
        // Clears the pushed flag so pushRoute sends navigateTo again; showPage is posted to the
        // view's queue and skipped if the fragment has left its host by then.
        mIsRoutePushed = false;
        pushRoute();
        mDynamicFlutterView.post(new Runnable() {
            @Override
            public void run() {
                if (getHost() != null) {
                    showPage();
                }
            }
        });
    }

    @Override
    public void onRouteChannelReady() {
        Log.d(TAG, this + " onRouteChannelReady");
        // pushRoute's own checks make this a no-op while the fragment is hidden or its route is
        // already pushed.
        pushRoute();
    }

    /**
     * Delay in milliseconds before onHideFragment's timer detaches the view; subclasses may
     * override it.
     */
    protected int getDelayDetachEngineTime() {
        return 300;
    }

    /**
     * Added to the view in onCreateView and removed in onDestroyView; only the displayed event is
     * recorded.
     */
    protected FlutterUiDisplayListener mFirstFrameListener = new FlutterUiDisplayListener() {
        @Override
        public void onFlutterUiNoLongerDisplayed() {

        }

        @Override
        public void onFlutterUiDisplayed() {
            PageLaunchMonitor.recordFirstFrame(mUniqueRouteName);
        }
    };

    protected RouteResultCallback mRouteResultCallback = new RouteResultCallback();

    /**
     * Shared by pushRoute and showPage; error and notImplemented are ignored, so on failure
     * mIsRoutePushed stays false and the cover stays up.
     */
    class RouteResultCallback implements MethodChannel.Result {

        @Override
        public void success(Object result) {
            onRouteResultSuccess(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    }

    @Override
    public void finishPage(Map<String, Object> params) {
        Log.d(TAG, this + " finishPage");
    }

    @Override
    public void hideCoverView() {
        // The cover is hidden right away only if the view is attached; otherwise only the flag
        // changes.
        mAutoHideCover = true;
        if (mFlutterViewIsAttached && mDynamicFlutterView != null) {
            mDynamicFlutterView.hideCover(true);
        }
    }

    @Override
    public void updateUniqueRouteName(String uniqueRouteName) {
        // The old name is kept so the engine manager can re-key its record for this view token
        // from the old id to the new one; later reads of mUniqueRouteName in this fragment get the
        // new name.
        String originUniqueRouteName = mUniqueRouteName;
        mUniqueRouteName = uniqueRouteName;
        FlutterEngineManager.getInstance().updateRelatedPageId(mViewToken, originUniqueRouteName, mUniqueRouteName);
    }

    @Override
    public String getDillPluginName() {
        //for override
        return "";
    }


    /**
     * 子类可重写，支持在完成默认的构造方法后完成DynamicFlutterViewBuilderV2额外的配置或修改
     *
     * @return 要创建的DynamicFlutterViewV2的Builder
     */
    protected DynamicFlutterViewBuilderV2 createFlutterViewBuilder() {
        return new DynamicFlutterViewBuilderV2(getContext());
    }

    /**
     * 配置修改或完成扩展的插件注册时机。
     *
     * @param pluginRegistry 用于注册插件
     * @see PluginRegisterCallback
     */
    protected void onRegisterPlugins(PluginRegistry pluginRegistry) {
        //for override
    }

    /**
     * 子类可重写
     * <p>
     * 配置修改或完成扩展的插件注册时机。
     *
     * @param flutterEngine  flutter引擎
     * @param pluginRegistry 用于注册插件
     * @see PluginRegisterCallback
     */
    protected void onRegisterPlugins(FlutterEngine flutterEngine, PluginRegistry pluginRegistry) {
        //for override
    }

    /**
     * 该方法用户创建Flutter引擎。子类可重写，支持使用自定义的Engine。
     *
     * @return 要使用的Engine
     */
    protected FlutterEngine createFlutterEngine() {
        Log.d(TAG, this + " createFlutterEngine");
        // Forwards the manager's plugin-registration callbacks to both onRegisterPlugins
        // overloads, so subclasses register plugins whenever the manager invokes them.
        final PluginRegisterCallback callback = new PluginRegisterCallback() {
            @Override
            public void onPluginRegister(PluginRegistry pluginRegistry) {
                onRegisterPlugins(pluginRegistry);
            }

            @Override
            public void onPluginRegister(FlutterEngine flutterEngine, PluginRegistry pluginRegistry) {
                onRegisterPlugins(flutterEngine, pluginRegistry);
            }
        };

        // The view token and unique route name go along with the entrypoint and dill path; they
        // are the same keys onDestroy later uses to release the engine.
        return FlutterEngineManager.getInstance().createAndRunSpawnEngine(getContext(), mDartEntrypoint, mViewToken, mDynamicDillPath, callback, false, mDartEntrypointLibrary, mUniqueRouteName);
    }

    /**
     * 子类可重写以控制当引擎上路由表加载完成并调起页面后，是否使用页面截图覆盖FlutterView
     * <p>
     * 当返回true时，FlutterView使用透明背景，并在页面隐藏时显示覆盖层。
     *
     * @return 是否使用页面截图覆盖FlutterView
     */
    protected boolean showScreenShotWhenHide() {
        return false;
    }

    /**
     * 控制push route之前的方法拦截
     *
     * @return 如果返回true，则由子类继续执行后面的pushRoute接口
     */
    protected boolean interceptPushRoute() {
        //子类重写
        return false;
    }

    /**
     * When a subclass returns true, tryPrepareFlutterEnv shows the cover and stops before creating
     * the engine; calling tryPrepareFlutterEnv again later resumes setup.
     */
    protected boolean interruptFlutterEnvPrepare() {
        return false;
    }

    /**
     * Reached on any success reply, from navigateTo or showPage; for example, after a hot restart
     * the new push reply sets the flag again.
     */
    protected void onRouteResultSuccess(Object result) {
        Log.d(TAG, this + " RouteResultCallback.success");
        mIsRoutePushed = true;
        mDynamicFlutterView.hideCover(true);
    }

    @Override
    public String getPageId() {
        // Falls back to an empty string, although onCreate already rejects a null route.
        if (mRoute != null) {
            return mRoute;
        }
        return "";
    }
}
