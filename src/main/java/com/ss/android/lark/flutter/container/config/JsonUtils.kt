/*
 * Puts a value into a JSONObject and ignores any exception, so building a payload never throws.
 */
package com.ss.android.lark.flutter.container.config

import org.json.JSONObject

internal fun JSONObject.putSafely(name: String, value: Any?) {
    try {
        put(name, value)
    } catch (ex: Exception) {
    }
}
