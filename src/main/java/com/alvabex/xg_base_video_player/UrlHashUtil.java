/*
 * Derives a key for a list of URLs by hashing only its first entry with Md5Hasher, returning null
 * for a null or empty array.
 */
package com.alvabex.xg_base_video_player;

import com.alvabex.xg_base_video_player.util.Md5Hasher;

import java.security.NoSuchAlgorithmException;

public class UrlHashUtil {

    public static String hashFirstUrl(String[] urls) {
        if (urls == null) return null;
        if (urls.length <= 0) return null;
        String resultUrl;
        try {
            resultUrl = Md5Hasher.hash(urls[0]);
        } catch (NoSuchAlgorithmException e) {
            // If the hash algorithm is unavailable, the result is an empty string rather than
            // null, so callers can tell it apart from the no-URL case.
            resultUrl = "";
        }
        return resultUrl;
    }
}
