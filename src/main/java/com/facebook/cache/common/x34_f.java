package com.facebook.cache.common;

import android.net.Uri;

import com.facebook.common.internal.Preconditions;

/**
 * Simple cache key based on a string.
 */
public class x34_f implements CacheKey {
    final String x34_a;

    public x34_f(String key) {
        // A null key fails here, so equals and hashCode never meet null.
        this.x34_a = Preconditions.checkNotNull(key);
    }

    @Override
    public String toString() {
        return this.x34_a;
    }

    /**
     * Equal only to instances of this class or its subclasses that hold the same string.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof x34_f) {
            x34_f otherKey = (x34_f) o;
            return this.x34_a.equals(otherKey.x34_a);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.x34_a.hashCode();
    }

    @Override
    public boolean containsUri(Uri uri) {
        // Matches when the URI text appears anywhere in the key, not only on exact equality.
        return this.x34_a.contains(uri.toString());
    }

    @Override
    public String getUriString() {
        return this.x34_a;
    }

    @Override
    public boolean isResourceIdForDebugging() {
        return false;
    }
}
