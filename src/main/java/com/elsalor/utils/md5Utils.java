/*
 * Hashes bytes, or a string's UTF-8 bytes, to MD5 as lower-case hex.
 */
package com.elsalor.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class md5Utils {
    /**
     * The MD5 digest as 32 lower-case hex digits.
     */
    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            // The 16 digest bytes become 32 hex digits, two per byte.
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Formatter treats a negative byte as unsigned for %x, so -1 becomes "ff", never
                // "ffffffff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String text) {
        // The same text always gives the same bytes, and so the same digest, whatever the device's
        // default charset.
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }
}
