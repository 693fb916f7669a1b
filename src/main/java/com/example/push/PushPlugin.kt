/*
 * Connects the "meego_push" Flutter method channel to a push dependency looked up through
 * ApiUtils. Dart can register one topic, register a batch of topics, or unregister a topic.
 * onMethodCall hands the call to PushApi, which parses the arguments into Topic objects, passes
 * them with a listener to the dependency, and answers with true or an error. The listeners call
 * back into lambdas built in onMethodCall, and these post "push_callback" or
 * "topic_changed_callback" to Dart through UICallbackExecutor. Detaching clears the handler and
 * calls unregisterAllPush on the dependency.
 */
package com.example.push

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

class PushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Assigned in onAttachedToEngine and read later by the push lambdas whenever the dependency
     * fires, so registrations can only come after attachment.
     */
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "meego_push")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "register_push" -> {
                // Both lambdas post invokeMethod to the UI executor instead of running it on the
                // thread that delivers the event, and they always return true; the listeners below
                // ignore that value.
                PushApi.registerPush(call, result, onPushCallback = {
                    runOnUiThread(Runnable { channel.invokeMethod("push_callback", it) })
                    return@registerPush true
                }, onTopicChangedCallback = {
                    runOnUiThread(Runnable { channel.invokeMethod("topic_changed_callback", it) })
                    return@registerPush true
                })
            }

            "register_batch_push" -> {
                // Uses the same two callbacks as register_push, but PushApi builds a single
                // listener that serves every topic in the batch.
                PushApi.batchRegisterPush(call, result, onPushCallback = {
                    runOnUiThread(Runnable { channel.invokeMethod("push_callback", it) })
                    return@batchRegisterPush true
                }, onTopicChangedCallback = {
                    runOnUiThread(Runnable { channel.invokeMethod("topic_changed_callback", it) })
                    return@batchRegisterPush true
                })
            }

            "unregister_push" -> PushApi.unregisterPush(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * If no dependency is available, getDependency yields null and nothing is unregistered; the
     * handler is cleared either way.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        val dependency = PushApi.getDependency()
        dependency?.unregisterAllPush()
    }

    private fun runOnUiThread(runnable: Runnable) {
        // runSafely catches exceptions thrown by invokeMethod and logs them under
        // "MeegoPushPlugin" instead of letting them escape the executor.
        UICallbackExecutor.execute { runSafely(runnable) }
    }

    private fun runSafely(runnable: Runnable) {
        try {
            runnable.run()
        } catch (e: Exception) {
            Log.e("MeegoPushPlugin", "execute on ui error", e)
        }
    }

    object PushApi {

        /**
         * Can be null; every caller uses a safe call, so with no dependency the registration is
         * skipped but Dart still receives success(true).
         */
        fun getDependency(): IMeegoPushPluginDependency? {
            return ApiUtils.getApi(IMeegoPushPluginDependency::class.java)
        }

        fun registerPush(
            call: MethodCall,
            result: MethodChannel.Result,
            onPushCallback: (ByteArray) -> Boolean,
            onTopicChangedCallback: (Map<String, Any?>) -> Boolean
        ) {
            // A null here means parseTopic has already answered with an error, so returning stops
            // the call from being answered twice.
            val topic = parseTopic(call, result) ?: return
            getDependency()?.registerPush(
                topic, PushCallbackListener(onPushCallback, onTopicChangedCallback)
            )
            result.success(true)
        }

        fun batchRegisterPush(
            call: MethodCall,
            result: MethodChannel.Result,
            onPushCallback: (ByteArray) -> Boolean,
            onTopicChangedCallback: (Map<String, Any?>) -> Boolean,
        ) {
            // Expects a non-empty list of maps, for example [{topic_name: "a", topic_type: 1,
            // topic_params: {}}].
            if (call.arguments !is List<*>) {
                result.error("call.arguments cast error, is not List<*>", null, null)
                return
            }

            val arguments = call.arguments as List<*>
            if (arguments.isEmpty()) {
                result.error("call.arguments is empty", null, null)
                return
            }

            val safeTopicList = ArrayList<Any?>(arguments)
            val topicList: MutableList<Topic> = ArrayList()
            for (element in safeTopicList) {
                // A missing key yields null, and casting null to String or Int throws, so such an
                // element becomes null, just like an element that is not a map.
                val topic: Topic? = if (element is Map<*, *>) {
                    try {
                        val topicMap = element as Map<String, Any>
                        val topicName = topicMap["topic_name"] as String
                        val topicType = topicMap["topic_type"] as Int
                        val topicParams = topicMap["topic_params"] as Map<String, String>
                        Topic().also {
                            it.topicName = topicName
                            it.topicType = topicType
                            it.params = topicParams
                        }
                    } catch (ignored: Exception) { null }
                } else { null }

                // A single bad element fails the whole batch; registration happens only after the
                // loop, so no topic in the batch is registered.
                if (topic == null) {
                    result.error("There is a null in topicList, arguments: ${call.arguments}", null, null)
                    return
                }
                topicList.add(topic)
            }

            val listener = TopicCallbackListener(onPushCallback, onTopicChangedCallback)
            getDependency()?.batchRegisterPush(topicList.map { Pair(it, listener) })

            result.success(true)
        }

        fun unregisterPush(call: MethodCall, result: MethodChannel.Result) {
            val topic = parseTopic(call, result) ?: return
            getDependency()?.unregisterPush(topic)
            result.success(true)
        }

        private fun parseTopic(call: MethodCall, result: MethodChannel.Result): Topic? {
            val topic = Topic()
            // Checks stop at the first missing argument, each with its own error: if topic_name is
            // present and topic_type is absent, the result gets "topic_type is null".
            val topicName = call.argument<String>("topic_name") ?: let {
                result.error("topic_name is null", null, null)
                return null
            }
            val topicType = call.argument<Int>("topic_type") ?: let {
                result.error("topic_type is null", null, null)
                return null
            }
            val topicParams = call.argument<Map<String, String>>("topic_params") ?: let {
                result.error("topic_params is null", null, null)
                return null
            }

            topic.apply {
                this.topicName = topicName
                this.topicType = topicType
                this.params = topicParams
            }

            return topic
        }

        /**
         * Forwards events from the dependency to the lambdas. Null push data is dropped, and so is
         * a topic change with a null or empty name; otherwise Dart receives a map holding
         * topic_name, current_version and current_timestamp. Single registration uses this class.
         */
        class PushCallbackListener(
            private val pushCallback: (ByteArray) -> Boolean,
            private val topicChangedCallback: (Map<String, Any?>) -> Boolean
        ) : IMeegoPushFlutterListener {
            override fun onPushData(data: Any?) {
                dispatchPushData(data as ByteArray?)
            }

            fun dispatchPushData(bytes: ByteArray?) {
                if (bytes == null) return
                pushCallback.invoke(bytes)
            }

            override fun onTopicVersionAtLastPush(
                topicName: String?, currentVersion: Long, currentTimestamp: Long
            ) {
                if (topicName.isNullOrEmpty()) return
                HashMap<String, Any>().also {
                    it["topic_name"] = topicName
                    it["current_version"] = currentVersion
                    it["current_timestamp"] = currentTimestamp
                }.also {
                    topicChangedCallback.invoke(it)
                }
            }
        }

        /**
         * Has the same behaviour as PushCallbackListener; batch registration uses it, sharing one
         * instance across all topics.
         */
        class TopicCallbackListener(
            private val pushCallback: (ByteArray) -> Boolean,
            private val topicChangedCallback: (Map<String, Any?>) -> Boolean
        ) : IMeegoPushFlutterListener {
            override fun onPushData(data: Any?) {
                dispatchPushData(data as ByteArray?)
            }

            fun dispatchPushData(bytes: ByteArray?) {
                if (bytes == null) return
                pushCallback.invoke(bytes)
            }

            override fun onTopicVersionAtLastPush(
                topicName: String?, currentVersion: Long, currentTimestamp: Long
            ) {
                if (topicName.isNullOrEmpty()) return
                HashMap<String, Any>().also {
                    it["topic_name"] = topicName
                    it["current_version"] = currentVersion
                    it["current_timestamp"] = currentTimestamp
                }.also {
                    topicChangedCallback.invoke(it)
                }
            }
        }
    }
}
