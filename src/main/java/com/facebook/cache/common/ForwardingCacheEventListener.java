/*
 * Fans every cache event out to a list of listeners: each callback walks the list and passes the
 * same event to every listener in turn. Listeners can be added but never removed. The list starts
 * empty, so events that arrive before the first add reach no one.
 */
package com.facebook.cache.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Combine multiple {@link CacheEventListener}s into a single one.
 */
public class ForwardingCacheEventListener implements CacheEventListener {
    /**
     * Assigned once in the constructor; only addCacheEventListener changes its contents.
     */
    private List<CacheEventListener> cacheEventListeners;

    public ForwardingCacheEventListener() {
        // Copy-on-write lets listeners be added during dispatch. A loop already running works on
        // the snapshot taken when it started and misses the new listener.
        this.cacheEventListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice. Listeners are
     * notified in the order they were added.
     */
    public void addCacheEventListener(CacheEventListener listener) {
        this.cacheEventListeners.add(listener);
    }

    @Override
    public void onHit(CacheEvent event) {
        // An exception from one listener skips every later listener for that event.
        for (CacheEventListener listener: cacheEventListeners) {
            listener.onHit(event);
        }
    }

    @Override
    public void onMiss(CacheEvent event) {
        // Follows the same order and failure behaviour as onHit.
        for (CacheEventListener listener: cacheEventListeners) {
            listener.onMiss(event);
        }
    }

    @Override
    public void onWriteAttempt(CacheEvent event) {
        for (CacheEventListener listener: cacheEventListeners) {
            listener.onWriteAttempt(event);
        }
    }

    @Override
    public void onWriteSuccess(CacheEvent event) {
        for (CacheEventListener listener: cacheEventListeners) {
            listener.onWriteSuccess(event);
        }
    }

    @Override
    public void onReadException(CacheEvent event) {
        for (CacheEventListener listener: cacheEventListeners) {
            // Read and write exceptions are separate callbacks; each is forwarded only to the same
            // callback on every listener.
            listener.onReadException(event);
        }
    }

    @Override
    public void onWriteException(CacheEvent event) {
        for (CacheEventListener listener: cacheEventListeners) {
            listener.onWriteException(event);
        }
    }

    @Override
    public void onEviction(CacheEvent event) {
        for (CacheEventListener listener: cacheEventListeners) {
            listener.onEviction(event);
        }
    }

    @Override
    public void onCleared() {
        // onCleared carries no event; the bare call is forwarded to each listener.
        for (CacheEventListener listener: cacheEventListeners) {
            listener.onCleared();
        }
    }
}
