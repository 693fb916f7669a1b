// Stand-in for the host framework's UI executor: runs on the main thread.
package com.norriren.framework.callback;

import com.norriren.framework.thread.ThreadUtils;

public final class UICallbackExecutor {
    private UICallbackExecutor() {
    }

    public static void execute(Runnable runnable) {
        ThreadUtils.runOnUIThread(runnable);
    }
}
