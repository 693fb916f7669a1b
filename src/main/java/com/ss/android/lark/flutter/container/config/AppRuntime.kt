/*
 * Gives the Flutter container code one place to reach the host Application, the low-device flag
 * kept in LKFlutter, and whether the current process is the main process.
 */
package com.ss.android.lark.flutter.container.config

import android.app.Application
import com.bytedance.flutter.vessel.utils.ProcessUtil
import com.ss.android.lark.flutter.container.LKFlutter
import com.ss.android.lark.utils.LarkContext

internal object AppRuntime {

    @JvmStatic
    fun getApplication(): Application {
        return LarkContext.getApplication()
    }

    @JvmStatic
    fun isLowDevice(): Boolean {
        return LKFlutter.isLowDevice
    }

    @JvmStatic
    fun isInMainProcess(): Boolean {
        // Uses the Application from getApplication, so the process check depends on LarkContext
        // already holding one.
        return ProcessUtil.isInMainProcess(getApplication());
    }

}
