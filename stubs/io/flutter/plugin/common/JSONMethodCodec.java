// Stand-in for the Flutter engine's JSONMethodCodec: calls and replies cross as JSON text, so
// arguments arrive as org.json values (JSONObject, JSONArray, numbers, strings, booleans; null for
// JSON null). A call is {"method": ..., "args": ...}; a reply [result] or [code, message, details].
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    private static Object wrap(Object value) {
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }

    private static Object unwrap(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public Object encodeMethodCall(MethodCall call) {
        try {
            // Produces a String, where the engine's codec produces UTF-8 bytes in a ByteBuffer.
            return new JSONObject().put("method", call.method).put("args", wrap(call.arguments)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public MethodCall decodeMethodCall(Object message) {
        try {
            JSONObject json = new JSONObject((String) message);
            return new MethodCall(json.getString("method"), unwrap(json.opt("args")));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public Object encodeSuccessEnvelope(Object result) {
        return new JSONArray().put(wrap(result)).toString();
    }

    @Override
    public Object encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return new JSONArray().put(errorCode).put(wrap(errorMessage)).put(wrap(errorDetails)).toString();
    }

    @Override
    public void decodeEnvelope(Object envelope, MethodChannel.Result result) {
        if (envelope == null) {
            result.notImplemented();
            return;
        }
        try {
            JSONArray json = new JSONArray((String) envelope);
            if (json.length() == 1) {
                result.success(unwrap(json.opt(0)));
            } else {
                result.error(json.getString(0), (String) unwrap(json.opt(1)), unwrap(json.opt(2)));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid envelope: " + envelope, e);
        }
    }
}
