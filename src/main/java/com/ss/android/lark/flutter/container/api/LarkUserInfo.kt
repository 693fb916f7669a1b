/*
 * toMap hands Dart the three fields under the keys userId, tenantId and name.
 */
package com.ss.android.lark.flutter.container.api

/**
 * The host's signed-in user, as the dock plugin hands it to Dart.
 */
data class LarkUserInfo(
    val userId: String,
    val tenantId: String,
    val name: String
) {
    fun toMap(): Map<String, Any> = mapOf("userId" to userId, "tenantId" to tenantId, "name" to name)
}
