package com.example.host;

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
 * container.
 */
public class ExampleApplication extends FlutterApplication {
    public static final ExampleDependency dependency = new ExampleDependency();
    public static final ExampleMeegoDependency meego = new ExampleMeegoDependency();
    public static final ExamplePushDependency push = new ExamplePushDependency();
    public static final ExampleDart dart = new ExampleDart();

    @Override
    public void onCreate() {
        super.onCreate();
        LarkContext.setApplication(this);
        ApiUtils.registerApi(ILKFlutterDependency.class, dependency);
        ApiUtils.registerApi(IMeegoPluginDependency.class, meego);
        ApiUtils.registerApi(IMeegoFeatureGatingDependency.class, meego);
        ApiUtils.registerApi(IMeegoPushPluginDependency.class, push);
        DartExecutor.setDartProgram(dart);
        LKFlutter.get().init("example");
    }
}
