package com.bytedance.flutter.vessel.panel;

/**
 * The host's QR scanner, offered on the debug panel.
 */
public interface QRScanner {
}
