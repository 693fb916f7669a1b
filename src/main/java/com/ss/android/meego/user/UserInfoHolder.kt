/*
 * Keeps one current user shared across the process, rebuilt from a map on each update.
 */
package com.ss.android.meego.user

class UserInfoHolder {
    companion object {
        private var currentUser: UserInfo? = null

        /**
         * 从userInfo Map更新当前用户信息，map为null时清空
         */
        fun update(map: Map<String, Any>?) {
            currentUser = if (map == null) {
                null
            } else {
                UserInfo.fromMap(map)
            }
        }
    }
}
