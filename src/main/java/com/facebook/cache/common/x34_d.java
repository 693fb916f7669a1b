package com.facebook.cache.common;

import javax.annotation.Nullable;

public class x34_d implements CacheErrorLogger {

    private static x34_d x34_a;

    private x34_d() {
    }

    /**
     * Created on first call. Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized x34_d x34_a() {
        if (null == x34_a) {
            x34_a = new x34_d();
        }
        return x34_a;
    }

    /**
     * Every error is discarded; nothing is recorded.
     */
    @Override
    public void logError(CacheErrorCategory category, Class<?> clazz, String message, @Nullable Throwable throwable) {
    }
}
