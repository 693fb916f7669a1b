package com.facebook.cache.common;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementations write their data to the given stream. Write failures reach the caller as
 * IOException.
 */
public interface x34_g {

    /**
     * Writes data to the given output stream.
     */
    void x34_a(OutputStream os) throws IOException;
}
