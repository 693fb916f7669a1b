/*
 * Bridges a Flutter engine to native Android services over the "meego_components_all" method
 * channel. Attaching the engine opens the channel. If the feature-gating key is on at that moment,
 * it also starts a ScreenShotDetector, whose callback forwards each detected capture to Dart as
 * "onScreenShot" whenever feedback is enabled. Calls coming from Dart set the video player's
 * cookie config or update UserInfoHolder on login and logout. Detaching stops the detector and
 * clears the shared channel.
 */
package com.ss.android.meego.screenshot

import android.content.Context
import android.util.Log
import com.alvabex.xg_base_video_player.XgBaseVideoPlayerPlugin
import com.ss.android.lark.meego.export.IMeegoFeatureGatingDependency
import com.ss.android.lark.meego.export.IMeegoPluginDependency
import com.ss.android.lark.utils.ApiUtils
import com.ss.android.meego.user.UserInfoHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MeegoComponentsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context;
    private var screenShotDetector:ScreenShotDetector?=null;
    private val screenShotMethod:String = "onScreenShot";
    private val featureGatingKey = "lark.meego.screenshot.feedback.enable";


    /**
     * Read through ApiUtils on every access, so a change to the feedback setting applies to the
     * next capture without restarting the detector.
     */
    private val isFeedbackEnabled: Boolean
        get() {
            return ApiUtils.getApi(IMeegoPluginDependency::class.java).isFeedbackEnabled()
        }
    private val isFeatureGatingEnabled: Boolean
        get() {
            return ApiUtils.getApi(IMeegoFeatureGatingDependency::class.java)
                .isFeatureGatingEnabled(featureGatingKey)
        }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "meego_components_all")
        channel?.setMethodCallHandler(this)
        // The gate is checked once per attach; when it is off, no detector is created and
        // onScreenShot is never sent for this engine.
        if (isFeatureGatingEnabled) {
            context = flutterPluginBinding.applicationContext
            if (screenShotDetector == null) {
                screenShotDetector = ScreenShotDetector(context)
            }
            screenShotDetector?.startListening(object : ScreenShotDetector.ScreenShotListener {
                override fun onScreenShot(path: String?, type: String?) {
                    if (isFeedbackEnabled) {
                        Log.i("ScreenShotHelper", "invokeMethod")
                        // Only the capture kind ("screenshot" or "recording") reaches Dart; the
                        // file path is not sent.
                        val arguments = mapOf<String, String?>("source" to type)
                        channel?.invokeMethod(screenShotMethod, arguments)
                    }
                }
            })
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "configXgPlayerCookie") {
            // A missing cookie becomes an empty string, while a missing targetUnit stays null.
            val cookie = call.argument<String>("cookie") ?: ""
            val targetUnit = call.argument<String>("targetUnit")
            XgBaseVideoPlayerPlugin.playerConfig = XgPlayerConfig(cookie, targetUnit)
            result.success(null)
        } else if (call.method == "onLogin") {
            val map = call.argument<Map<String, Any>>("user")
            // A call without "user" passes null here, the same value onLogout uses.
            UserInfoHolder.update(map)
            result.success(null)
        } else if (call.method == "onLogout") {
            UserInfoHolder.update(null)
            result.success(null)
        } else {
            result.notImplemented()
        }

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        screenShotDetector?.stopListening()
        channel?.setMethodCallHandler(null)
        channel = null
    }
    companion object {
        /**
         * Shared by every instance and assignable only inside this class, so a later attach
         * replaces it and any detach sets it to null for all.
         */
        var channel: MethodChannel? = null
            private set

    }
}
