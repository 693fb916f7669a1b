/*
 * Holds a user's session and profile fields and builds them from a loosely typed map, reading each
 * value through toString so that any value type is accepted.
 */
package com.ss.android.meego.user

data class UserInfo(
    val session: String,
    val userKey: String,
    val email: String,
    val avatar: String,
    val displayName: String,
    val larkUserId: Long
) {
    companion object {
        /**
         * 从userInfo Map解析UserInfo，缺失的字段取空字符串或0
         */
        fun fromMap(userMap: Map<String, Any>): UserInfo {
            return UserInfo(
                session = userMap["session"]?.toString() ?: "",
                userKey = userMap["user_key"]?.toString() ?: "",
                email = userMap["email"]?.toString() ?: "",
                avatar = userMap["avatar"]?.toString() ?: "",
                displayName = userMap["display_name"]?.toString() ?: "",
                larkUserId = (userMap["lark_user_id"]?.toString()?.toLongOrNull() ?: 0L)
            )
        }
    }
}
