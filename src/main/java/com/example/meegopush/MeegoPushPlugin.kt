/*
 * Connects a Flutter method channel named "meego_push" to a push dependency looked up through
 * ApiUtils. Flutter sends register, batch register or unregister calls carrying topic name, type
 * and params. The helper object turns these into Topic objects, answers bad arguments through
 * Result, and hands the topics to the dependency together with a listener. Listeners send raw push
 * bytes and topic version changes back to Flutter as "push_callback" and "topic_changed_callback",
 * posted through UICallbackExecutor with exceptions logged. onAttachedToEngine must run first
 * because it sets the lateinit channel; detaching removes the handler and unregisters every push.
 */
package com.example.meegopush

import android.util.Pair
import com.norriren.framework.callback.UICallbackExecutor
import com.ss.android.lark.log.Log
import com.ss.android.lark.meego.export.push.IMeegoPushFlutterListener
import com.ss.android.lark.meego.export.push.IMeegoPushPluginDependency
import com.ss.android.lark.meego.export.push.Topic
import com.ss.android.lark.utils.ApiUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** MeegoPushPlugin */
class MeegoPushPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set only in onAttachedToEngine; the callback lambdas read it when a push arrives, so a push
     * before attach would hit an uninitialized property.
     */
    private lateinit var channel: MethodChannel
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "meego_push")
        channel.setMethodCallHandler(this)
    }

    /**
     * Both register branches pass lambdas that return true as soon as the invoke is queued, so
     * true means scheduled, not delivered to Flutter.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "register_push" -> MeegoPushHelper.registerPush(call, result,
                onPushCallback = { data ->
                    executeOnUi { channel.invokeMethod("push_callback", data) }
                    true
                },
                onTopicChangedCallback = { data ->
                    executeOnUi { channel.invokeMethod("topic_changed_callback", data) }
                    true
                }
            )
            "register_batch_push" -> MeegoPushHelper.registerBatchPush(call, result,
                onPushCallback = { data ->
                    executeOnUi { channel.invokeMethod("push_callback", data) }
                    true
                },
                onTopicChangedCallback = { data ->
                    executeOnUi { channel.invokeMethod("topic_changed_callback", data) }
                    true
                }
            )
            "unregister_push" -> MeegoPushHelper.unregisterPush(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * The handler is cleared before pushes are unregistered, so no new register call can arrive
     * while teardown runs.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        MeegoPushHelper.getDependency()?.unregisterAllPush()
    }

    object MeegoPushHelper {
        /**
         * Every caller uses a safe call on this result, so when no dependency is available the
         * operation is skipped but the caller still replies success.
         */
        fun getDependency(): IMeegoPushPluginDependency? {
            return ApiUtils.getApi(IMeegoPushPluginDependency::class.java)
        }

        /**
         * onPushCallback 接收推送的原始数据（ByteArray），可向 flutter 端透传
         * onTopicChangedCallback 接收关注的 topic 的版本变化信息
         */
        fun registerPush(
            call: MethodCall,
            result: Result,
            onPushCallback: (data: ByteArray) -> Boolean,
            onTopicChangedCallback: (data: Map<String, Any>) -> Boolean
        ) {
            // A null here means parseTopic has already replied with an error, so returning avoids
            // answering the same Result twice.
            val topic = parseTopic(call, result) ?: return
            getDependency()?.registerPush(topic, FlutterSinglePushListener(onPushCallback, onTopicChangedCallback))
            result.success(true)
        }

        fun registerBatchPush(
            call: MethodCall,
            result: Result,
            onPushCallback: (data: ByteArray) -> Boolean,
            onTopicChangedCallback: (data: Map<String, Any>) -> Boolean
        ) {
            // The batch form expects a list of maps, each with topic_name, topic_type and
            // topic_params.
            val callArguments = call.arguments
            if (callArguments !is List<*>) {
                result.error("call.arguments cast error, is not List<*>", null, null)
                return
            }
            val topicInfoList = ArrayList(callArguments)
            if (topicInfoList.isEmpty()) {
                result.error("call.arguments is empty", null, null)
                return
            }
            val topicList = ArrayList<Topic>()
            for (arguments in topicInfoList) {
                // A non-map element gives null, and a missing or wrongly typed key throws during
                // the cast, which the catch also turns into null; for example, topic_type sent as
                // a String gives null.
                val topic: Topic? = ((arguments as? Map<String, Any?>)?.let {
                    try {
                        Topic().apply {
                            topicName = it["topic_name"] as String
                            topicType = it["topic_type"] as Int
                            params = it["topic_params"] as Map<String, String>
                        }
                    } catch (e: Exception) {
                        // ignored
                        null
                    }
                })
                // One bad element rejects the whole batch before anything is registered; for
                // example, three topics with the second malformed register none of them.
                if (topic === null) {
                    result.error("There is a null in topicList, arguments: ${call.arguments}", null, null)
                    return
                }
                topicList.add(topic)
            }
            // One listener instance is shared by every topic in the batch, so its callbacks go to
            // the same two lambdas whatever topic they concern.
            val listener = FlutterPushListener(onPushCallback, onTopicChangedCallback)
            // The list is presized to the topic count and pairs each topic with the shared
            // listener, so three topics give three pairs.
            getDependency()?.batchRegisterPush(ArrayList<Pair<Topic, IMeegoPushFlutterListener>>(topicList.size).apply {
                for (topic in topicList) add(Pair(topic, listener))
            })
            result.success(true)
        }

        fun unregisterPush(call: MethodCall, result: Result) {
            val topic = parseTopic(call, result) ?: return
            getDependency()?.unregisterPush(topic)
            result.success(true)
        }

        /**
         * Checks run in the order name, type, params, and only the first missing one is reported;
         * a call missing both name and type answers "topic_name is null".
         */
        private fun parseTopic(
            call: MethodCall,
            result: Result
        ): Topic? {
            val topicName = call.argument<String>("topic_name")
            if (topicName === null) {
                result.error("topic_name is null", null, null)
                return null
            }
            val topicType = call.argument<Int>("topic_type")
            if (topicType === null) {
                result.error("topic_type is null", null, null)
                return null
            }
            val topicParams = call.argument<Map<String, String>>("topic_params")
            if (topicParams === null) {
                result.error("topic_params is null", null, null)
                return null
            }
            return Topic().apply {
                this.topicName = topicName
                this.topicType = topicType
                this.params = topicParams
            }
        }

        /**
         * 将原生推送回调转发给 flutter 侧回调（用于单个 topic 注册）
         */
        class FlutterSinglePushListener(
            private val onPushCallback: (data: ByteArray) -> Boolean,
            private val onTopicChangedCallback: (data: Map<String, Any>) -> Boolean
        ) : IMeegoPushFlutterListener {

            /**
             * The payload must be a ByteArray or null; a null payload is dropped without calling
             * Flutter.
             */
            override fun onPushData(flutterPushEntity: Any?) {
                handlePushBytes(flutterPushEntity as ByteArray?)
            }

            fun handlePushBytes(flutterPushEntity: ByteArray?) {
                if (flutterPushEntity == null) {
                    return
                }
                onPushCallback(flutterPushEntity)
            }

            /**
             * Events with a null or empty topic name are dropped; the map reuses the topic_name
             * key that registration accepts.
             */
            override fun onTopicVersionAtLastPush(topicName: String?, currentVersion: Long, currentTimestamp: Long) {
                if (topicName.isNullOrEmpty()) return
                val data = hashMapOf<String, Any>(
                    "topic_name" to topicName,
                    "current_version" to currentVersion,
                    "current_timestamp" to currentTimestamp
                )
                // The Boolean the callback returns is ignored.
                onTopicChangedCallback(data)
            }
        }

        /**
         * 将原生推送回调转发给 flutter 侧回调（用于批量 topic 注册）
         */
        class FlutterPushListener(
            private val onPushCallback: (data: ByteArray) -> Boolean,
            private val onTopicChangedCallback: (data: Map<String, Any>) -> Boolean
        ) : IMeegoPushFlutterListener {

            /**
             * Same cast rule as the single-topic listener: only a ByteArray or null is expected.
             */
            override fun onPushData(flutterPushEntity: Any?) {
                handlePushBytes(flutterPushEntity as ByteArray?)
            }

            fun handlePushBytes(flutterPushEntity: ByteArray?) {
                if (flutterPushEntity == null) {
                    return
                }
                onPushCallback(flutterPushEntity)
            }

            /**
             * Carries the topic name, so Flutter can tell which topic of a batch changed even
             * though one listener serves them all.
             */
            override fun onTopicVersionAtLastPush(topicName: String?, currentVersion: Long, currentTimestamp: Long) {
                if (topicName.isNullOrEmpty()) return
                val data = hashMapOf<String, Any>(
                    "topic_name" to topicName,
                    "current_version" to currentVersion,
                    "current_timestamp" to currentTimestamp
                )
                onTopicChangedCallback(data)
            }
        }
    }

    /**
     * Posts the work through UICallbackExecutor and wraps it in runSafely, so a failing channel
     * call is logged instead of thrown on that thread.
     */
    private fun executeOnUi(runnable: Runnable) {
        UICallbackExecutor.execute {
            runSafely(runnable)
        }
    }

    /**
     * Only Exception is caught and logged under the "MeegoPushPlugin" tag; an Error still
     * propagates.
     */
    private fun runSafely(runnable: Runnable) {
        try {
            runnable.run()
        } catch (ignore: Exception) {
            Log.e("MeegoPushPlugin", "execute on ui error", ignore)
        }
    }
}
