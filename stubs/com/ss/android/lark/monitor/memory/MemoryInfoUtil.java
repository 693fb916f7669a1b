// Stand-in for the host app's memory info: the used share of the Java heap. A run may set the rate
// the device would report (setJavaHeapUsedRate); until then it is the JVM's own.
package com.ss.android.lark.monitor.memory;

public final class MemoryInfoUtil {
    private static Float reportedRate;

    private MemoryInfoUtil() {
    }

    public static void setJavaHeapUsedRate(Float rate) {
        reportedRate = rate;
    }

    public static float getJavaHeapUsedRate() {
        if (reportedRate != null) {
            return reportedRate;
        }
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (float) runtime.maxMemory();
    }
}
