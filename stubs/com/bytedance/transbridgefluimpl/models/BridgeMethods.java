// Stand-in for the vendor bridge library's method models.
package com.bytedance.transbridgefluimpl.models;

import com.bytedance.transbridge.core.IBridgeMethod;

public final class BridgeMethods {
    private BridgeMethods() {
    }

    /** A bridge method built from other methods. */
    public abstract static class ComposeMethod implements IBridgeMethod {
    }
}
