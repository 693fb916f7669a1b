package com.facebook.cache.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Combine multiple {@link CacheEventListener}s into a single one.
 */
public class x34_b implements CacheEventListener {
    private List<CacheEventListener> x34_a;

    public x34_b() {
        // Copy-on-write lets listeners be added during dispatch. A loop already running works on
        // the snapshot taken when it started and misses the new listener.
        this.x34_a = new CopyOnWriteArrayList<>();
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice. Listeners are
     * notified in the order they were added.
     */
    public void x34_a(CacheEventListener listener) {
        this.x34_a.add(listener);
    }

    @Override
    public void onHit(CacheEvent event) {
        // An exception from one listener skips every later listener for that event.
        for (CacheEventListener listener: x34_a) {
            listener.onHit(event);
        }
    }

    @Override
    public void onMiss(CacheEvent event) {
        for (CacheEventListener listener: x34_a) {
            listener.onMiss(event);
        }
    }

    @Override
    public void onWriteAttempt(CacheEvent event) {
        for (CacheEventListener listener: x34_a) {
            listener.onWriteAttempt(event);
        }
    }

    @Override
    public void onWriteSuccess(CacheEvent event) {
        for (CacheEventListener listener: x34_a) {
            listener.onWriteSuccess(event);
        }
    }

    @Override
    public void onReadException(CacheEvent event) {
        for (CacheEventListener listener: x34_a) {
            listener.onReadException(event);
        }
    }

    @Override
    public void onWriteException(CacheEvent event) {
        for (CacheEventListener listener: x34_a) {
            listener.onWriteException(event);
        }
    }

    @Override
    public void onEviction(CacheEvent event) {
        for (CacheEventListener listener: x34_a) {
            listener.onEviction(event);
        }
    }

    @Override
    public void onCleared() {
        for (CacheEventListener listener: x34_a) {
            listener.onCleared();
        }
    }
}
