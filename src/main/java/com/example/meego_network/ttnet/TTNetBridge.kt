/*
 * Bridges Flutter method-channel calls to TTNet HTTP requests and reports each outcome back
 * through the supplied MethodChannel.Result. requestViaTTNet turns a JSON parameter object into a
 * Retrofit-style call and enqueues it with a TTNetCallback. When the request has an id, the call
 * is also kept in activeCalls so that cancelTask or cancelAll can reach it later. Both success and
 * failure paths remove the call from that registry and occasionally prune canceled entries.
 * Responses become maps holding status, headers, body bytes and, when available, timing metrics.
 */
package com.example.meego_network.ttnet

import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import com.bytedance.frameworks.baselib.network.http.cronet.impl.CronetIOException
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException
import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.Callback
import com.bytedance.retrofit2.SsResponse
import com.bytedance.retrofit2.client.Header
import com.bytedance.retrofit2.client.Response
import com.bytedance.retrofit2.mime.TypedByteArray
import com.bytedance.retrofit2.mime.TypedInput
import com.bytedance.ttnet.http.HttpRequestInfo
import com.bytedance.ttnet.http.RequestContext
import com.bytedance.ttnet.utils.RetrofitUtils
import com.example.meego_network.json.JsonUtil
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.ss.android.lark.log.Log
import io.flutter.plugin.common.MethodChannel
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap

object TTNetBridge {
    private val activeCalls = ConcurrentHashMap<String, Call<*>>()
    private var lastCleanupTime: Long = 0L

    @JvmStatic
    fun requestViaTTNet(params: JsonObject?, result: MethodChannel.Result) {
        try {
            sendRequest(params, result)
        } catch (e: Exception) {
            Log.e("MGTTNetClient", "requestViaTTNet error, $e")
            result.error("requestViaTTNet error", e.toString(), null)
        }
    }

    private fun sendRequest(params: JsonObject?, result: MethodChannel.Result) {
        Log.d("MGTTNetClient", "requestViaTTNet, params=$params")
        if (params == null) {
            result.error("requestViaTTNet", "params is null", null)
            return
        }

        val url = params["url"].asString
        val parsedUrl = Uri.parse(url)
        val baseUrl = parsedUrl.scheme + "://" + parsedUrl.host
        val method = params["method"].asString

        val headerJson = getOptionalElement(params, "header")?.asJsonObject ?: JsonObject()
        val headerMap = JsonUtil.fromJsonToMap<String, String>(headerJson)
        val headers = headerMap.map { Header(it.key, it.value) }.toList()

        // Only these two exact spellings are checked; when neither is present the body type is an
        // empty string.
        val contentType = getOptionalElement(headerJson, "Content-Type")?.asString
            ?: getOptionalElement(headerJson, "content-type")?.asString
            ?: ""

        // "data" is expected as a Base64 string and decoded to raw bytes; when it is absent or
        // JSON null, dataBytes stays null.
        val dataBytes = getOptionalElement(params, "data")?.let {
            Base64.decode(it.asString, Base64.DEFAULT)
        }

        val body = buildRequestBody(method, dataBytes, contentType)
        val needCommonParams = getOptionalElement(params, "needCommonParams")?.asBoolean ?: true
        val extra = getOptionalElement(params, "extra")?.asJsonObject ?: JsonObject()
        val enableCache = getOptionalElement(extra, "enable_http_cache")?.asBoolean
        val apiContext = getOptionalElement(extra, "api_context")?.asJsonObject ?: JsonObject()
        // An empty id means the call is never registered, so it cannot be canceled by id later.
        val requestId = getOptionalElement(apiContext, "request_Id")?.asString ?: ""

        val requestContext = RequestContext().apply {
            force_handle_response = true
            getOptionalElement(extra, "read_data_timeout")?.let { timeout_read = it.asLong }
            getOptionalElement(extra, "protect_timeout")?.let { protect_timeout = it.asLong }
        }

        val api = RetrofitUtils.createSsService(baseUrl, MGNetApi::class.java)
        val call = api.doRequest(20971520, method, url, headers, body, needCommonParams, requestContext)

        if (call == null) {
            result.error("requestViaTTNet", "MGNetApi doRequest return call is null", null)
            return
        }

        // Registering before enqueue lets a cancel issued at any point during the request find the
        // call; releaseCall removes it again.
        if (requestId.isNotEmpty()) {
            activeCalls[requestId] = call
        }

        call.enqueue(TTNetCallback(requestId, result, headers, contentType))
    }

    /**
     * GET and HEAD never carry a body, even if data was given. The listed write methods always get
     * one, with an empty array when data is null. Any other method, for example "delete"
     * uppercased to "DELETE", gets a body only when data exists.
     */
    private fun buildRequestBody(method: String, data: ByteArray?, contentType: String): TypedByteArray? {
        return when (method.uppercase()) {
            "GET", "HEAD" -> null
            "PUT", "POST", "PATCH", "PROPPATCH", "REPORT" -> TypedByteArray(contentType, data ?: ByteArray(0))
            else -> data?.let { TypedByteArray(contentType, it) }
        }
    }

    @JvmStatic
    fun cancelTask(params: JsonObject?, result: MethodChannel.Result) {
        // The id is read from the top-level "requestId" key, not from the nested "request_Id" used
        // when sending.
        val requestId = params?.let { getOptionalElement(it, "requestId")?.asString }
        if (requestId == null) {
            result.error("cancelTTNetTask", "requestId is null", null)
            return
        }

        Log.d("MGTTNetClient", "cancelTTNetTask, requestId=$requestId")
        TTNetExecutors.execute { cancelCallById(requestId) }
        // Replies true at once, before the cancellation runs and even when no call with this id is
        // registered.
        result.success(true)
    }

    private fun cancelCallById(requestId: String) {
        try {
            activeCalls.remove(requestId)?.let { call ->
                if (!call.isCanceled) {
                    call.cancel()
                }
            }
        } catch (e: Exception) {
            Log.e("MGTTNetClient", "cancelTTNetTask error, requestId=$requestId, $e")
        }
    }

    @JvmStatic
    fun cancelAll(result: MethodChannel.Result) {
        Log.d("MGTTNetClient", "cancelAllTTNetTasks")
        TTNetExecutors.execute { cancelAllCalls() }
        result.success(true)
    }

    private fun cancelAllCalls() {
        try {
            // Each registered call that is not yet canceled is canceled, and then the whole
            // registry is emptied.
            for ((_, call) in activeCalls) {
                if (!call.isCanceled) {
                    call.cancel()
                }
            }
            activeCalls.clear()
        } catch (e: Exception) {
            Log.e("MGTTNetClient", "cancelAllTTNetTasks error, $e")
        }
    }

    // Drops canceled calls from the registry, at most once a minute.
    private fun pruneStaleCalls() {
        // Uses uptime, which does not jump with wall-clock changes; with lastCleanupTime 100_000
        // and now 150_000 the difference is 50_000, so nothing is pruned.
        val now = SystemClock.uptimeMillis()
        if (now - lastCleanupTime > 60_000) {
            // Copies the keys first so entries are removed from the map, not from the key view
            // being walked.
            val keys = activeCalls.keys.toList()
            for (key in keys) {
                if (activeCalls[key]?.isCanceled == true) {
                    activeCalls.remove(key)
                }
            }
            lastCleanupTime = now
        }
    }

    /**
     * Treats a missing key and an explicit JSON null the same way, so callers can use ?: defaults
     * for both.
     */
    private fun getOptionalElement(obj: JsonObject, key: String): JsonElement? {
        val element = obj[key]
        return if (element == null || element == JsonNull.INSTANCE) null else element
    }

    /**
     * Receives the TTNet result for one request and answers the channel exactly once, from either
     * onResponse or onFailure.
     */
    class TTNetCallback(
        private val requestId: String,
        private val result: MethodChannel.Result,
        private val headers: List<Header>,
        private val contentType: String,
    ) : Callback<TypedInput?> {

        override fun onResponse(call: Call<TypedInput?>, response: SsResponse<TypedInput?>?) {
            // Response handling is handed to TTNetExecutors; onFailure, by contrast, runs directly
            // on whatever thread invokes it.
            TTNetExecutors.execute {
                try {
                    handleResponse(call, response)
                } catch (e: Exception) {
                    Log.e("MGTTNetClient", "TTNetCallback, onResponse error, $e")
                    result.error("TTNetCallback", e.toString(), null)
                }
            }
        }

        private fun handleResponse(call: Call<TypedInput?>, response: SsResponse<TypedInput?>?) {
            releaseCall()

            val raw = response?.raw()
            if (raw == null) {
                result.error("TTNetCallback", "response is null", null)
                return
            }

            // is_redirect is always false, and mime_type is looked up in the response headers
            // under two spellings, as with the request Content-Type.
            val map = HashMap<String, Any?>().apply {
                put("status_code", raw.status)
                val headerMap = headerListToMap(raw.headers)
                put("headers", headerMap)
                put("is_redirect", false)
                put("mime_type", headerMap["content-type"] ?: headerMap["Content-Type"])
                put("body", readBody(raw))
                putAll(getNetworkMetrics(raw))
            }

            result.success(map)
        }

        private fun releaseCall() {
            if (requestId.isNotEmpty()) {
                activeCalls.remove(requestId)
            }
            pruneStaleCalls()
        }

        private fun headerListToMap(headerList: List<Header>?): Map<String, String> {
            return HashMap<String, String>().apply {
                // If a header name repeats, the later value overwrites the earlier one.
                headerList?.forEach { put(it.name, it.value) }
            }
        }

        private fun readBody(response: Response): ByteArray? {
            val body = response.body ?: return null
            return if (body is TypedByteArray) {
                body.bytes
            } else {
                // Non-array bodies are read fully from their stream, which use closes afterward.
                body.`in`().use { it.readBytes() }
            }
        }

        private fun getNetworkMetrics(response: Response): Map<String, Any> {
            val map = HashMap<String, Any>()
            val extra = response.extraInfo
            // When extraInfo is not an HttpRequestInfo, the map stays empty and none of these
            // metric keys reach the channel.
            if (extra is HttpRequestInfo) {
                map["total_receive_bytes"] = extra.receivedByteCount
                map["is_socket_reused"] = extra.isSocketReused
                var remoteIp = extra.remoteIp ?: ""
                var remotePort = 0
                if (remoteIp.contains(":")) {
                    val index = remoteIp.lastIndexOf(":")
                    if (index != -1) {
                        remotePort = remoteIp.substring(index + 1).toIntOrNull() ?: 0
                        remoteIp = remoteIp.substring(0, index)
                    }
                }
                map["remote_ip"] = remoteIp
                map["remote_port"] = remotePort
                map["start_time"] = extra.nativeRequestStartTime
                map["dns"] = extra.dnsTime
                map["connect"] = extra.connectTime
                map["ssl"] = extra.sslTime
                map["send"] = extra.sendTime
                map["wait"] = extra.ttfbMs
                map["receive"] = extra.receiveTime
                map["total"] = extra.totalTime
            }
            return map
        }

        /**
         * Failures are returned through success, not error, so the Dart side must look at
         * status_code and error_msg. The headers and contentType echoed back are the ones from the
         * request.
         */
        override fun onFailure(call: Call<TypedInput?>, t: Throwable) {
            releaseCall()

            val map = HashMap<String, Any?>()
            fillErrorInfo(t, map)
            map["headers"] = headerListToMap(headers)
            map["contentType"] = contentType
            result.success(map)
        }

        private fun fillErrorInfo(e: Throwable, map: MutableMap<String, Any?>) {
            // Stays -1 for SocketException and for every other throwable type, whose message also
            // stays empty.
            var statusCode = -1
            var errorMessage = ""
            try {
                when (e) {
                    is CronetIOException -> {
                        statusCode = e.cronetInternalErrorCode
                        errorMessage = e.message ?: ""
                    }
                    is HttpResponseException -> {
                        statusCode = e.statusCode
                        errorMessage = e.message ?: ""
                    }
                    is SocketException -> {
                        errorMessage = "SocketException, $e"
                    }
                }
            } catch (ex: Exception) {
                Log.e("MGTTNetClient", "handleException error", ex)
            }
            map["status_code"] = statusCode
            map["error_msg"] = errorMessage
        }
    }

}
