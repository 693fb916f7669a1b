// Stand-in for the vendor IO-preload SDK's error reporter.
package com.bytedance.common.io_preload;

public interface IOPreloadReporter {
    void reportError(int errorCode, String errorMessage);
}
