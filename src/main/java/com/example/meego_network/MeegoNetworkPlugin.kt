package com.example.meego_network

import com.example.meego_network.callback.TTNetResult
import com.example.meego_network.ttnet.TTNetChannelHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** MeegoNetworkPlugin */
class MeegoNetworkPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "meego_network")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, srcResult: MethodChannel.Result) {
        // Every reply to Flutter goes through this wrapper, both from the handler and from the
        // fallback below.
        val result = TTNetResult(srcResult)
        // True means the handler claimed the call, so the fallback reply is skipped.
        if (TTNetChannelHandler.handleMethodCall(call, result)) {
            return
        }
        result.notImplemented()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Calls stop reaching this plugin after detach. Relies on onAttachedToEngine having set
        // channel first.
        channel.setMethodCallHandler(null)
    }
}
