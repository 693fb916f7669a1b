// Stand-in for the vendor IO-preload SDK: reads a file once so its pages are in the page cache.
package com.bytedance.common.io_preload;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;

public final class IOPreloadManager {
    private static IOPreloadReporter reporter;

    private IOPreloadManager() {
    }

    public static void init(Context context, boolean debug, IOPreloadReporter errorReporter) {
        reporter = errorReporter;
    }

    public static void preloadAll(String path) {
        byte[] buffer = new byte[64 * 1024];
        try (FileInputStream in = new FileInputStream(path)) {
            while (in.read(buffer) > 0) {
                // read through
            }
        } catch (IOException e) {
            if (reporter != null) {
                reporter.reportError(-1, e.toString());
            }
        }
    }
}
