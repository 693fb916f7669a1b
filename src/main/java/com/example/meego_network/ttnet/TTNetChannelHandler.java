/*
 * Dispatches Flutter method calls by name: send a request, cancel one task, cancel all tasks, or
 * set a proxy. handleMethodCall returns true only for these four names, so a false result lets the
 * caller try other handlers. Sending runs on TTNetExecutors.instance, including its argument
 * parsing; the other three run on the calling thread.
 */
package com.example.meego_network.ttnet;

import android.util.Log;

import com.bytedance.common.utility.Logger;
import com.bytedance.ttnet.TTNetInit;
import com.example.meego_network.json.JsonUtil;
import com.google.gson.JsonObject;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class TTNetChannelHandler {

    public static boolean handleMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        boolean isMatch = false;
        if (methodCall.method.equals("requestViaTTNet")) {
            TTNetExecutors.instance.execute(new Runnable() {
                @Override
                public void run() {
                    sendRequest(methodCall, result);
                }
            });
            isMatch = true;
        } else if (methodCall.method.equals("cancelTTNetTask")) {
            TTNetBridge.cancelTask(parseArguments(methodCall), result);
            isMatch = true;
        } else if (methodCall.method.equals("cancelAllTTNetTasks")) {
            TTNetBridge.cancelAll(result);
            isMatch = true;
        } else if (methodCall.method.equals("setProxy")) {
            isMatch = true;
            JsonObject params = parseArguments(methodCall);
            if (params != null) {
                try {
                    // get returns null when the key is absent. A JSON null, object or array makes
                    // getAsString throw, and the catch below logs it.
                    if (params.get("proxy") != null) {
                        String proxy = params.get("proxy").getAsString();
                        Log.i("TTNetClientBridge", "setProxy:" + proxy);
                        TTNetInit.setProxy(proxy);
                    }
                } catch (Exception e) {
                    Logger.e("TTNetClientBridge", "setProxy error", e);
                }
            }
            // The reply is true whether or not a proxy was set or an error was logged.
            result.success(true);
        }
        return isMatch;
    }

    private static void sendRequest(MethodCall methodCall, MethodChannel.Result result) {
        // 用TTNet发送请求
        JsonObject arguments = parseArguments(methodCall);
        TTNetBridge.requestViaTTNet(arguments, result);
    }

    private static JsonObject parseArguments(MethodCall methodCall) {
        // Round-tripping through JSON text turns the channel's Java maps and lists into a Gson
        // tree. Arguments that are not a map, including null (serialized as "null"), make
        // getAsJsonObject throw IllegalStateException.
        String json = JsonUtil.toJson(methodCall.arguments);
        return JsonUtil.parseJson(json).getAsJsonObject();
    }
}
