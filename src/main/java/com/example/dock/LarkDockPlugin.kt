/*
 * Passes Dart calls on its method channel to the object returned by LKFlutterUtils.getDep(), with
 * one branch per method name. Most branches reply at once with that object's return value.
 * getSettings instead hands its Result to a SettingsCallback, which replies later when the fetch
 * finishes. Unknown names get notImplemented.
 */
package com.example.dock

import com.norriren.framework.callback.Entity.ErrorResult
import com.norriren.framework.callback.IGetDataCallback
import com.ss.android.lark.flutter.container.api.LKFlutterUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** LarkDockPlugin */
class LarkDockPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "lark_flutter_dock_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getLarkUserInfo" -> result.success(LKFlutterUtils.getDep().getLarkUserInfo().toMap())
            "isFeatureGatingEnabled" -> {
                // call.argument yields null when the key is absent, and that null is passed on
                // unchanged. The same holds for the keys, biz and innerRoute arguments below.
                result.success(LKFlutterUtils.getDep().isFeatureGatingEnabled(call.argument("fgKey")))
            }
            "getSettings" -> {
                // No reply is sent here. The call stays pending until SettingsCallback's onSuccess
                // or onError runs, so Dart gets an answer only once one of them is invoked.
                LKFlutterUtils.getDep()
                    .getSettings(call.argument("keys"), SettingsCallback(result))
            }
            "getPluginVersion" -> result.success(LKFlutterUtils.getDep().getPluginVersion())
            "getDeviceId" -> result.success(LKFlutterUtils.getDep().getDeviceId())
            "isLowDevice" -> result.success(LKFlutterUtils.getDep().isLowDevice())
            "getLanguage" -> result.success(LKFlutterUtils.getDep().getLanguage())
            "getTTEnv" -> result.success(LKFlutterUtils.getDep().getTTEnv())
            "getNetProxy" -> result.success(LKFlutterUtils.getDep().netProxy)
            "getUsePpe" -> result.success(LKFlutterUtils.getDep().usePpe)
            "openViaFlutterWebIfNeeded" -> {
                // Whatever openViaFlutterWebIfNeeded returns is sent back to Dart as is.
                result.success(
                    LKFlutterUtils.getDep()
                        .openViaFlutterWebIfNeeded(call.argument("biz"), call.argument("innerRoute"))
                )
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    class SettingsCallback(private val result: Result) : IGetDataCallback<Map<String, String>> {
        override fun onSuccess(data: Map<String, String>) {
            result.success(data)
        }

        override fun onError(err: ErrorResult) {
            // The contents of err are dropped. Dart sees only the code "error" and the message
            // "FetchSettingsException", with null details.
            result.error("error", "FetchSettingsException", null)
        }
    }
}
