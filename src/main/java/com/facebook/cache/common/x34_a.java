package com.facebook.cache.common;

import com.facebook.common.util.SecureHashUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Convert cache keys to the hashed version.
 */
public final class x34_a {

  /**
   * Gives one hashed key per inner key of a MultiCacheKey, in the same order. An empty
   * MultiCacheKey gives an empty list, and any other key gives a one-element list.
   */
  public static List<String> x34_a(CacheKey cacheKey) {
    try {
      List<String> keys;
      if (cacheKey instanceof MultiCacheKey) {
        List<CacheKey> cacheKeys = ((MultiCacheKey) cacheKey).getCacheKeys();
        keys = new ArrayList<>(cacheKeys.size());
        for (int i = 0; i < cacheKeys.size(); i++) {
          keys.add(x34_c(cacheKeys.get(i)));
        }
      } else {
        keys = new ArrayList<>(1);
        keys.add(x34_c(cacheKey));
      }
      return keys;
    } catch (UnsupportedEncodingException uee) {
      // UTF-8 is always available in Java, so this checked exception is rethrown unchecked.
      throw new RuntimeException(uee);
    }
  }

  /**
   * Takes a single cache key except for MultiCacheKey, from which the first CacheKey would be taken.
   * @param cacheKey - the key whose string would be hashed
   * @return the hashed key
   */
  public static String x34_b(CacheKey cacheKey) {
    try {
      String hashedKey;
      if (cacheKey instanceof MultiCacheKey) {
        List<CacheKey> cacheKeys = ((MultiCacheKey) cacheKey).getCacheKeys();
        // An empty MultiCacheKey throws IndexOutOfBoundsException here.
        hashedKey = x34_c(cacheKeys.get(0));
      } else {
        hashedKey = x34_c(cacheKey);
      }
      return hashedKey;
    } catch (UnsupportedEncodingException uee) {
      throw new RuntimeException(uee);
    }
  }

  /**
   * Hashes the UTF-8 bytes of the URI string, so equal URI strings always give equal hashed keys.
   */
  private static String x34_c(CacheKey key) throws UnsupportedEncodingException {
    return SecureHashUtil.makeSHA1HashBase64(key.getUriString().getBytes("UTF-8"));
  }
}
