/*
 * Wraps android.os.Trace, whose sections nest per thread: each traceBegin needs a traceEnd on the
 * same thread, and that call closes the innermost open section.
 */
package com.bytedance.flutter.vessel.utils;

import android.os.Trace;

/**
 * Systrace sections around engine start.
 */
public class TraceUtils {

    public static void traceBegin(String name) {
        Trace.beginSection(name);
    }

    public static void traceEnd(String name) {
        Trace.endSection();
    }

    /** Sections are written as they end; nothing is held back. */
    public static void flushTrace() {
    }
}
