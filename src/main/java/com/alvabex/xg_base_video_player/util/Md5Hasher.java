/*
 * Hashes the text's UTF-8 bytes with MessageDigest and writes each byte as two hex digits, high
 * nibble first.
 */
package com.alvabex.xg_base_video_player.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text, as 32 lowercase hex digits.
 */
public class Md5Hasher {

    public static String hash(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(32);
        for (byte b : digest) {
            // Masking with 0xf removes sign extension, so byte -1 (0xff) gives "ff".
            // Character.forDigit produces lowercase letters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
