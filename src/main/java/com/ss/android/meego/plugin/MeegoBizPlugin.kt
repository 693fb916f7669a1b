/*
 * Connects Dart code to host-app services over the MethodChannel "meego_biz_plugin". On attach, it
 * creates the channel, makes itself the call handler and registers the Vessel bridges.
 * onMethodCall matches the method name, reads the arguments and forwards the request to
 * IMeegoPluginDependency or IMeegoFeatureGatingDependency, which it looks up through ApiUtils on
 * each call. Synchronous requests reply at once. Asynchronous ones pass the Result to a small
 * IGetDataCallback adapter, which replies once when the host calls back. releaseBizMemory goes the
 * other way, calling into Dart, and needs the channel that is created on attach.
 */
package com.ss.android.meego.plugin

import android.util.Log
import com.bytedance.flutter.vessel.bridge.VesselBridgeManager
import com.norriren.framework.callback.Entity.ErrorResult
import com.norriren.framework.callback.IGetDataCallback
import com.ss.android.lark.meego.export.CookieParams
import com.ss.android.lark.meego.export.IMeegoFeatureGatingDependency
import com.ss.android.lark.meego.export.IMeegoPluginDependency
import com.ss.android.lark.meego.export.LarkPinIconType
import com.ss.android.lark.meego.export.LarkPinInfo
import com.ss.android.lark.utils.ApiUtils
import com.ss.android.meego.plugin.bridge.AccountBridge
import com.ss.android.meego.plugin.bridge.AppBridge
import com.ss.android.meego.plugin.bridge.BindingGroupBridge
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class MeegoBizPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Assigned only in onAttachedToEngine, so releaseBizMemory or onDetachedFromEngine called
     * before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must open a channel with this exact name over the same messenger, or its
        // calls never arrive here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "meego_biz_plugin")
        channel.setMethodCallHandler(this)
        // Runs on every engine attach, so the same bridge names are registered again for each
        // engine.
        registerBridges()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Each branch compares the method name; a name with no match falls to notImplemented at
        // the end.
        when {
            call.method == "shareText" -> {
                // call.argument returns null when the key is absent, and null is passed to the
                // dependency unchanged.
                val text = call.argument<String>("text")
                val pluginDependency = ApiUtils.getApi(IMeegoPluginDependency::class.java)
                pluginDependency.shareText(text)
                // Replies true as soon as the dependency call returns; the value does not report
                // whether sharing succeeded.
                result.success(true)
            }
            call.method == "openFile" -> {
                val fileName = call.argument<String>("fileName")
                val filePath = call.argument<String>("filePath")
                val pluginDependency = ApiUtils.getApi(IMeegoPluginDependency::class.java)
                pluginDependency.openFile(fileName, filePath)
                result.success(true)
            }
            call.method == "openProfile" -> {
                val larkUserId = call.argument<String>("larkUserId")
                val pluginDependency = ApiUtils.getApi(IMeegoPluginDependency::class.java)
                pluginDependency.openProfile(larkUserId)
                result.success(true)
            }
            call.method == "isFeatureGatingEnabled" -> {
                val dependency = ApiUtils.getApi(IMeegoFeatureGatingDependency::class.java)
                // The gating check is synchronous, and its Boolean is the reply.
                result.success(dependency.isFeatureGatingEnabled(call.argument<String>("feature")))
            }
            call.method == "queryLarkFeatureGatingData" -> {
                val dependency = ApiUtils.getApi(IMeegoFeatureGatingDependency::class.java)
                // Asynchronous: no reply is sent here; QueryFeatureGatingCallback replies when the
                // dependency reports back. keys is a single string that is meant to be split by
                // separator.
                dependency.getFeatureGatingData(
                    call.argument<String>("keys"),
                    call.argument<String>("separator"),
                    call.argument<String>("userKey"),
                    call.argument<String>("tenantKey"),
                    call.argument<String>("projectKey"),
                    call.argument<String>("appName"),
                    QueryFeatureGatingCallback(result)
                )
            }
            call.method == "getSettings" -> {
                val pluginDependency = ApiUtils.getApi(IMeegoPluginDependency::class.java)
                // Same pattern as the gating query: the reply comes later from
                // GetSettingsCallback.
                pluginDependency.getSettings(
                    call.argument<String>("keys"),
                    call.argument<String>("separator"),
                    GetSettingsCallback(result)
                )
            }
            call.method == "generateUrlPreview" -> {
                val urlString = call.argument<String>("urlString")
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                // The reply is sent only when the dependency invokes this lambda, so the Dart call
                // waits until then.
                pluginDependency.generateUrlPreview(urlString) { preview ->
                    run {
                        result.success(preview)
                    }
                }
            }
            call.method == "getPluginVersion" -> {
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                // Synchronous lookups such as this one and getDomainSetting reply with the
                // dependency's return value directly.
                val version = pluginDependency.getPluginVersion()
                result.success(version)
            }
            call.method == "getDomainSetting" -> {
                val domainKey = call.argument<String>("domainKey")
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                val domainSetting = pluginDependency.getDomainSetting(domainKey)
                result.success(domainSetting)
            }
            call.method == "isCurrentPagePinned" -> {
                // The pin, unpin, pin-status and visit-record branches all build their LarkPinInfo
                // the same way, from routeUrl, iconUrl, title and iconType.
                val larkPinInfo = parseLarkPinInfo(call)
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                // PinStatusCallback turns an error into false, so Dart sees the same answer for a
                // failure and for a page that is not pinned.
                pluginDependency.isPagePinnedToLarkNavi(larkPinInfo,PinStatusCallback(result))
            }
            call.method == "addToLarkPinArea" -> {
                val larkPinInfo = parseLarkPinInfo(call)
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                pluginDependency.addToLarkPinArea(larkPinInfo,AddPinCallback(result))
            }
            call.method == "removeFromLarkPinArea" -> {
                val larkPinInfo = parseLarkPinInfo(call)
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                pluginDependency.removeFromLarkPinArea(larkPinInfo,RemovePinCallback(result))
            }
            call.method == "addLarkVisitRecord" -> {
                val larkPinInfo = parseLarkPinInfo(call)
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                pluginDependency.addLarkVisitRecord(larkPinInfo)
                // The success log and the true reply follow any normal return from
                // addLarkVisitRecord.
                Log.d("MeegoBizPlugin","addLarkVisitRecord:success")
                result.success(true)
            }
            call.method == "getCookiesForDomain" -> {
                val domain = call.argument<String>("domain")
                // Dart sends keys as a list, which arrives here as a List of String.
                val keys = call.argument<List<String>>("keys")
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                // Whatever the dependency returns is sent back as is, so it must be a type the
                // channel codec can encode.
                result.success(pluginDependency.getCookiesForDomain(domain, keys))
            }
            call.method == "setCookieForDomain" -> {
                val domain = call.argument<String>("domain")
                val key = call.argument<String>("key")
                val value = call.argument<String>("value")
                // The cookie attributes are read from the same argument map as domain, key and
                // value.
                val cookieParams = parseCookieParams(call)
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                pluginDependency.setCookieForDomain(domain, key, value, cookieParams)
                result.success(true)
            }
            call.method == "removeCookieForDomain" -> {
                val domain = call.argument<String>("domain")
                val key = call.argument<String>("key")
                val cookieParams = parseCookieParams(call)
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java)
                pluginDependency.removeCookieForDomain(domain, key, cookieParams)
                result.success(true)
            }
            call.method == "requestStoragePermission" -> {
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java) as IMeegoPluginDependency
                // If the request throws before the callback replies, Dart receives false instead
                // of an error; the permission branch below does the same.
                try {
                    pluginDependency.requestStoragePermission(StoragePermissionCallback(result))
                } catch (t: Throwable) {
                    result.success(false)
                }
            }
            call.method == "requestPhotoPermission" -> {
                val pluginDependency =
                    ApiUtils.getApi(IMeegoPluginDependency::class.java) as IMeegoPluginDependency
                try {
                    pluginDependency.requestPhotoPermission(PhotoPermissionCallback(result))
                } catch (t: Throwable) {
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Maps iconType 0 to REMOTE_URL and 1 to IMAGE_KEY; any other value, such as 5, and a missing
     * value both become REMOTE_URL. The other fields pass through, so they may be null.
     */
    private  fun parseLarkPinInfo(call: MethodCall): LarkPinInfo {
        val routeUrl = call.argument<String>("routeUrl")
        val iconUrl = call.argument<String>("iconUrl")
        val title = call.argument<String>("title")
        val iconType = call.argument<Int>("iconType")
        val iconTypeAsEnum = if (iconType != null) {
            when (iconType) {
                0 -> {
                    LarkPinIconType.REMOTE_URL
                }
                1 -> {
                    LarkPinIconType.IMAGE_KEY
                }
                else -> LarkPinIconType.REMOTE_URL
            }
        } else {
            LarkPinIconType.REMOTE_URL
        }
        return LarkPinInfo(routeUrl,iconUrl,title,iconTypeAsEnum)
    }

    /**
     * Each cookie attribute is nullable and stays null when Dart leaves it out.
     */
    private fun parseCookieParams(call: MethodCall): CookieParams{
        val cookieDomain = call.argument<String>("cookieDomain")
        val path = call.argument<String>("path")
        val expires = call.argument<Long>("expires")
        val secure = call.argument<Boolean>("secure")
        val sameSite = call.argument<String>("sameSite")
        val httponly = call.argument<Boolean>("httponly")
        // The constructor takes httponly before sameSite, which is not the order in which they are
        // read above.
        return CookieParams(cookieDomain, path, expires, secure, httponly, sameSite)
    }

    /**
     * Calls Dart with no arguments and no result callback, so native code gets no reply; the
     * plugin must already be attached.
     */
    fun releaseBizMemory() {
        channel.invokeMethod("releaseBizMemory", null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler so no more Dart calls reach this instance; the channel field keeps
        // its old value.
        channel.setMethodCallHandler(null)
    }

    /**
     * Sends the gating data string (or null) as success. On failure it replies with the code
     * "error" and a fixed message, without the ErrorResult details.
     */
    class QueryFeatureGatingCallback(private val result: Result) :
        IGetDataCallback<String> {
        fun replySuccess(data: String?) {
            result.success(data)
        }

        override fun onSuccess(t: String?) {
            replySuccess(t)
        }

        override fun onError(err: ErrorResult) {
            result.error("error", "queryLarkFeatureGatingData Exception", null)
        }
    }

    /**
     * Works like QueryFeatureGatingCallback but uses its own error message for settings fetches.
     */
    class GetSettingsCallback(private val result: Result) :
        IGetDataCallback<String> {
        fun replySuccess(data: String?) {
            result.success(data)
        }

        override fun onSuccess(t: String?) {
            replySuccess(t)
        }

        override fun onError(err: ErrorResult) {
            result.error("error", "FetchSettingsException", null)
        }
    }

    /**
     * Logs the pin status and replies with it; on error it logs and replies false instead of
     * raising a Dart error.
     */
    class PinStatusCallback(private val result: Result) :
        IGetDataCallback<Boolean> {
        fun replyResult(isPagePinned: Boolean) {
            Log.d("MeegoBizPlugin","isCurrentPagePinned:${isPagePinned}")
            result.success(isPagePinned)
        }

        override fun onSuccess(t: Boolean) {
            replyResult(t)
        }

        override fun onError(err: ErrorResult) {
            Log.d("MeegoBizPlugin","isCurrentPagePinned:error")
            result.success(false)
        }
    }

    /**
     * Same pattern for adding a pin: the Boolean outcome on success, false on error.
     */
    class AddPinCallback(private val result: Result) :
        IGetDataCallback<Boolean> {
        fun replyResult(addPinSuccess: Boolean) {
            Log.d("MeegoBizPlugin","addToLarkPinArea:${addPinSuccess}")
            result.success(addPinSuccess)
        }

        override fun onSuccess(t: Boolean) {
            replyResult(t)
        }

        override fun onError(err: ErrorResult) {
            Log.d("MeegoBizPlugin","addToLarkPinArea:error")
            result.success(false)
        }
    }

    /**
     * Same pattern for removing a pin: the Boolean outcome on success, false on error.
     */
    class RemovePinCallback(private val result: Result) :
        IGetDataCallback<Boolean> {
        fun replyResult(removePinSuccess: Boolean) {
            Log.d("MeegoBizPlugin","removeFromLarkPinArea:${removePinSuccess}")
            result.success(removePinSuccess)
        }

        override fun onSuccess(t: Boolean) {
            replyResult(t)
        }

        override fun onError(err: ErrorResult) {
            Log.d("MeegoBizPlugin","removeFromLarkPinArea:error")
            result.success(false)
        }
    }

    /**
     * Replies with whether storage permission was granted; an error also counts as false.
     */
    class StoragePermissionCallback(private val result: Result): IGetDataCallback<Boolean> {
        fun replyResult(isPermissionGranted: Boolean) {
            result.success(isPermissionGranted)
        }

        override fun onSuccess(t: Boolean) {
            replyResult(t)
        }

        override fun onError(err: ErrorResult) {
            result.success(false)
        }

    }

    /**
     * Replies with whether photo permission was granted; an error also counts as false.
     */
    class PhotoPermissionCallback(private val result: Result): IGetDataCallback<Boolean> {
        fun replyResult(isPermissionGranted: Boolean) {
            result.success(isPermissionGranted)
        }

        override fun onSuccess(t: Boolean) {
            replyResult(t)
        }

        override fun onError(err: ErrorResult) {
            result.success(false)
        }

    }

    /**
     * Registers bridge classes, not instances, with VesselBridgeManager, each under a fixed name;
     * this runs on each onAttachedToEngine.
     */
    private fun registerBridges() {
        VesselBridgeManager.register("MGApp", AppBridge::class.java)
        VesselBridgeManager.register("MGAccount", AccountBridge::class.java)
        VesselBridgeManager.register("MGBindingGroup", BindingGroupBridge::class.java)
    }
}
