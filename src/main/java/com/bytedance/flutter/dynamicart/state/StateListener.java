/*
 * Registered through StateDispatcher.addListener to receive every dispatched message.
 */
package com.bytedance.flutter.dynamicart.state;

/**
 * Hears of plugins' state changes, on the main thread.
 */
public interface StateListener {

    void onStateChanged(StateMessage msg);
}
