package com.elsalor.utils;

import android.util.Base64;

public class base64Utils {
    /**
     * URL-safe base64 on one line ('-' and '_' in place of '+' and '/'), as the key files and the
     * server expect.
     */
    public static String encode(byte[] data) {
        // NO_WRAP keeps it on one line; '=' padding is kept.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
