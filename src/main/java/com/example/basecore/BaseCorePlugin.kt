/*
 * Answers two Dart queries on its method channel: the OS release string and the public Downloads
 * directory path. On attach it also asks the Dart side for a package type name. That reply goes to
 * PackageTypeResult, which stores it in the shared companion field packageTypeName.
 */
package com.example.basecore

import android.os.Environment
import android.os.Handler
import com.example.i.mainthread.MainThreadResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** BaseCorePlugin */
class BaseCorePlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "meego_base_core")
        channel.setMethodCallHandler(this)
        // The request is posted on the Handler's looper and sent 10 ms later, so it runs after
        // onAttachedToEngine returns. The reply goes to a PackageTypeResult, not back to this
        // method.
        Handler().postDelayed({
            channel.invokeMethod("getPackageTypeName", null, PackageTypeResult())
        },10)
    }

    override fun onMethodCall(call: MethodCall, srcResult: Result) {
        // Every reply below goes through the MainThreadResult wrapper instead of through srcResult
        // directly.
        val result: Result = MainThreadResult(srcResult)
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else if (call.method == "getAndroidDownloadPath") {
            result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    class PackageTypeResult: Result {
        override fun success(result: Any?) {
            // A null reply is stored as the text "null". The error and notImplemented paths leave
            // the stored value unchanged.
            packageTypeName = result.toString()
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

        override fun notImplemented() {}

    }

    companion object {
        /**
         * It lives in the companion, so one value is shared by all plugin instances and each
         * successful reply overwrites it.
         */
        var packageTypeName: String = ""
    }
}
