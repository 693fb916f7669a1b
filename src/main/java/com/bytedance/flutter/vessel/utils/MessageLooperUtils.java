/*
 * Measures main-thread backlog by reading the head of the main MessageQueue, its earliest-due
 * message, through the private mMessages field.
 */
package com.bytedance.flutter.vessel.utils;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Field;

/**
 * How far the main looper is behind.
 */
public class MessageLooperUtils {

    /**
     * How long (ms) the oldest message of the main queue that is due by now has waited; 0 when
     * none is due or the queue can't be read.
     */
    public static long getPendingMessagesDelay(long now) {
        try {
            MessageQueue queue = Looper.getMainLooper().getQueue();
            Field messages = MessageQueue.class.getDeclaredField("mMessages");
            messages.setAccessible(true);
            Message head = (Message) messages.get(queue);
            // now must be on SystemClock.uptimeMillis, the clock getWhen uses; with the head due
            // at 1000, now 1250 gives 250 and now 900 gives 0.
            return head != null && head.getWhen() < now ? now - head.getWhen() : 0L;
        } catch (Throwable e) {
            return 0L;
        }
    }
}
