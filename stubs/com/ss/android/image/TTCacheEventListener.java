// Stand-in for the vendor's Fresco disk-cache listener: counts hits, misses and writes.
package com.ss.android.image;

import com.facebook.cache.common.CacheEvent;
import com.facebook.cache.common.CacheEventListener;

import java.util.concurrent.atomic.AtomicInteger;

public class TTCacheEventListener implements CacheEventListener {
    private static final TTCacheEventListener INSTANCE = new TTCacheEventListener();

    public final AtomicInteger hits = new AtomicInteger();
    public final AtomicInteger misses = new AtomicInteger();
    public final AtomicInteger writes = new AtomicInteger();

    public static TTCacheEventListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onHit(CacheEvent cacheEvent) {
        hits.incrementAndGet();
    }

    @Override
    public void onMiss(CacheEvent cacheEvent) {
        misses.incrementAndGet();
    }

    @Override
    public void onWriteAttempt(CacheEvent cacheEvent) {
    }

    @Override
    public void onWriteSuccess(CacheEvent cacheEvent) {
        writes.incrementAndGet();
    }

    @Override
    public void onReadException(CacheEvent cacheEvent) {
    }

    @Override
    public void onWriteException(CacheEvent cacheEvent) {
    }

    @Override
    public void onEviction(CacheEvent cacheEvent) {
    }

    @Override
    public void onCleared() {
    }
}
