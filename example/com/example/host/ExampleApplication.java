/*
 * Wires the example host into the container at application start. The Flutter loader starts first,
 * then the host context is set, the dependency objects are registered under their interfaces, and
 * the Dart program is installed. After that come the play-info fetcher and the install listener.
 * The container's init call comes last, after every registration. The dependency objects are
 * static, so the runner can inspect and change them afterwards.
 */
package com.example.host;

import android.net.Uri;

import com.alvabex.xg_base_video_player.XgBaseVideoPlayerPlugin;
import com.bytedance.flutter.dynamicart.manage.PluginRegistry;
import com.ss.android.dynamicart.homepage.HomepageAdapter;
import com.ss.android.lark.flutter.container.LKFlutter;
import com.ss.android.lark.flutter.container.api.ILKFlutterDependency;
import com.ss.android.lark.meego.export.IMeegoFeatureGatingDependency;
import com.ss.android.lark.meego.export.IMeegoPluginDependency;
import com.ss.android.lark.meego.export.push.IMeegoPushPluginDependency;
import com.ss.android.lark.utils.ApiUtils;
import com.ss.android.lark.utils.LarkContext;

import io.flutter.app.FlutterApplication;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The example host app: a FlutterApplication that, after the Flutter loader started, sets the host
 * context, registers its implementations of the container's dependencies and initialises the
 * container. It registers its play-info fetcher for video downloads, whose API is playInfoApi, and
 * installs a package that the dynamic-plugin debug screen downloaded by QR code with the module's
 * installer.
 */
public class ExampleApplication extends FlutterApplication {
    /**
     * Static singletons, so ExampleHost and tests can read their state directly, such as
     * dart.received.
     */
    public static final ExampleDependency dependency = new ExampleDependency();
    public static final ExampleMeegoDependency meego = new ExampleMeegoDependency();
    public static final ExamplePushDependency push = new ExamplePushDependency();
    public static final ExampleDart dart = new ExampleDart();
    /** The host's play-info API (a setting: runs point it at a server on this machine). */
    public static String playInfoApi = "http://localhost:8080/play_info";

    @Override
    public void onCreate() {
        super.onCreate();
        LarkContext.setApplication(this);
        ApiUtils.registerApi(ILKFlutterDependency.class, dependency);
        ApiUtils.registerApi(IMeegoPluginDependency.class, meego);
        // One object answers both interfaces, so its enabledFeatures set serves plugin and gating
        // queries alike.
        ApiUtils.registerApi(IMeegoFeatureGatingDependency.class, meego);
        ApiUtils.registerApi(IMeegoPushPluginDependency.class, push);
        // Installs the one ExampleDart instance as the program that engines run.
        DartExecutor.setDartProgram(dart);
        // Registered under the itag "play_info". Each query parameter is appended to playInfoApi,
        // so {vid=7} gives playInfoApi plus "?vid=7". subDivision is not used. playInfoApi is read
        // on every call, so a run can change it after registration.
        XgBaseVideoPlayerPlugin.fetcherRegistry.register("play_info", (queryParams, subDivision) -> {
            Uri.Builder api = Uri.parse(playInfoApi).buildUpon();
            queryParams.forEach(api::appendQueryParameter);
            return api.build().toString();
        });
        // Only rescans the installed packages; the activity, package name, extra and path are
        // ignored.
        HomepageAdapter.setInstallListener((activity, packageName, extra, path) ->
                PluginRegistry.getInstance().scanPackages());
        LKFlutter.get().init("example");
    }
}
