/*
 * Static helpers that route all JSON conversion through one shared Gson from
 * BridgeJson.getInstance(): objects to text, trees to typed objects or maps, and text to trees.
 */
package com.example.meego_network.json;

import com.bytedance.transbridgefluimpl.util.BridgeJson;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.util.Map;

public final class JsonUtil {

    public static Gson gson = BridgeJson.getInstance();

    public static <T> String toJson(T source) {
        return gson.toJson(source);
    }

    public static <T> T fromJson(JsonElement json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <K,V> Map<K,V> fromJsonToMap(JsonElement json) {
        return (Map<K,V>) fromJson(json, Map.class);
    }

    public static JsonElement parseJson(String json) {
        // A null string yields JsonNull instead of reaching the parser, so callers always get an
        // element back.
        if (json == null) {
            return JsonNull.INSTANCE;
        } else {
            return new JsonParser().parse(json);
        }
    }
}
