/*
 * Plays the Dart side of a method channel in tests. call invokes a method through the engine's
 * Dart side with a Reply as the result. It then drains the main looper so that a handler answering
 * later on that looper still fills in the reply before it is returned. kind records whether
 * success, error or notImplemented arrived, and stays null if none did. engine builds a
 * FlutterEngine with the generated plugin registrant, and registers a default host dependency when
 * no other is registered.
 */
package io.flutter.plugins;

import com.example.host.ExampleMeegoDependency;
import com.ss.android.lark.meego.export.IMeegoFeatureGatingDependency;
import com.ss.android.lark.meego.export.IMeegoPluginDependency;
import com.ss.android.lark.utils.ApiUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: what a Dart-side call got back. */
public class Reply implements MethodChannel.Result {
    /**
     * Stays null until an answer arrives; each callback fills only its own fields.
     */
    public String kind;
    public Object value;
    public String code;
    public String message;

    /** Calls method on channel from the Dart side of engine and lets the main looper run. */
    public static Reply call(FlutterEngine engine, String channel, String method, Object args) {
        Reply reply = new Reply();
        engine.getDartExecutor().getDartSide().invokeMethod(channel, method, args, reply);
        // Without this, answers posted to the main looper would arrive after the test had already
        // read the reply.
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /** An engine set up with the module's plugins, as the container does, in a host with its Meego dependencies. */
    public static FlutterEngine engine() {
        // Registers a default only when none exists, so a host a test registered beforehand is
        // kept.
        if (ApiUtils.getApi(IMeegoFeatureGatingDependency.class) == null) {
            ExampleMeegoDependency meego = new ExampleMeegoDependency();
            ApiUtils.registerApi(IMeegoPluginDependency.class, meego);
            ApiUtils.registerApi(IMeegoFeatureGatingDependency.class, meego);
        }
        FlutterEngine engine = new FlutterEngine(org.robolectric.RuntimeEnvironment.getApplication());
        // The shim registry lets plugins written for the older registrar API attach to this
        // engine.
        GeneratedPluginRegistrant.registerWith(engine, new io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry(engine));
        return engine;
    }

    @Override
    public void success(Object result) {
        kind = "success";
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        kind = "error";
        code = errorCode;
        message = errorMessage;
        // Error details go into value, so value carries the payload for both success and error.
        value = errorDetails;
    }

    @Override
    public void notImplemented() {
        kind = "notImplemented";
    }
}
