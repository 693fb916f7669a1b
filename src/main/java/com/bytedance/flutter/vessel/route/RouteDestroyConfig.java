/*
 * Holds a fixed retain time in milliseconds. The two defaults are non-final public static fields,
 * so other code can reassign them.
 */
package com.bytedance.flutter.vessel.route;

/**
 * How long an engine is kept after its last page is gone: 0 destroys it at once, a negative time
 * never.
 */
public class RouteDestroyConfig {

    /** Engines kept by view token stay a minute, so a page opened again soon reuses them. */
    public static RouteDestroyConfig DEFAULT_CONFIG = new RouteDestroyConfig(60 * 1000);

    /** Engines spawned for one page go with it. */
    public static RouteDestroyConfig DEFAULT_SPAWN_CONFIG = new RouteDestroyConfig(0);

    /**
     * Example: DEFAULT_CONFIG holds 60 * 1000 = 60000 ms.
     */
    private final long mRetainTimeMillis;

    public RouteDestroyConfig(long retainTimeMillis) {
        mRetainTimeMillis = retainTimeMillis;
    }

    public long getRetainTimeMillis() {
        return mRetainTimeMillis;
    }
}
