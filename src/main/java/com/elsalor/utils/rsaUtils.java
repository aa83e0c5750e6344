package com.elsalor.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class rsaUtils {
    /**
     * The RSA private key from its PKCS8 encoding in base64Utils' URL-safe base64.
     */
    public static PrivateKey loadPrivateKey(String privateKey) throws Exception {
        // trim() drops a trailing line break from a file; the alphabet must match
        // base64Utils.encode, or decoding fails.
        byte[] encoded = Base64.decode(privateKey.trim(), Base64.URL_SAFE);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
}
