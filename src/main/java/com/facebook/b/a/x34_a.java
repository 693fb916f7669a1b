package com.facebook.b.a;

/**
 * Implementers drop their cached data when dropCaches is called.
 */
public interface x34_a {

    void dropCaches();
}
