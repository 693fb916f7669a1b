// Stand-in for the vendor network stack's transport failure, with the engine's error code.
package com.bytedance.frameworks.baselib.network.http.cronet.impl;

import java.io.IOException;

public class CronetIOException extends IOException {
    private final int cronetInternalErrorCode;

    public CronetIOException(int cronetInternalErrorCode, String message) {
        super(message);
        this.cronetInternalErrorCode = cronetInternalErrorCode;
    }

    public int getCronetInternalErrorCode() {
        return cronetInternalErrorCode;
    }
}
