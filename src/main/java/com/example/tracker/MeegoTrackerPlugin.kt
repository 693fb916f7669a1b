/*
 * Answers getPlatformVersion from Dart with the Android release string and replies notImplemented
 * to every other method name. The channel reference is kept in the companion object, so all
 * instances share it and each attach replaces it.
 */
package com.example.tracker

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** MeegoTrackerPlugin */
class MeegoTrackerPlugin : FlutterPlugin, MethodCallHandler {

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "meego_tracker")
        channel?.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Detach builds a new channel with the same name on the binding's messenger. Handlers are
        // keyed by channel name, so clearing it removes the handler set on attach.
        MethodChannel(binding.binaryMessenger, "meego_tracker").setMethodCallHandler(null)
    }

    companion object {
        private var channel: MethodChannel? = null
        private var retryCount = 3
    }
}
