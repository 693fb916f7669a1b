/*
 * A single-method callback that hands each download error over as text.
 */
package com.bytedance.flutter.vessel.dynamic.download;

/**
 * Receives error info of dynamic downloads.
 */
public interface IErrorInfoNotifier {

    void onErrorInfo(String errorInfo);
}
