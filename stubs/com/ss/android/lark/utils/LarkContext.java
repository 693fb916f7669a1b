// Stand-in for the host app's context holder: the host sets its Application at start.
package com.ss.android.lark.utils;

import android.app.Application;

public final class LarkContext {
    private static Application application;

    private LarkContext() {
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
