package com.elsalor.utils;

public class StringUtils {
    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(CharSequence str) {
        // trim() drops only characters up to U+0020, so other Unicode spaces count as text.
        return str == null || str.toString().trim().isEmpty();
    }
}
