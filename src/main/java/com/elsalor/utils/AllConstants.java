/*
 * Holds the file names of two PEM key files plus mutable static fields shared across the program,
 * which stay empty or null until other code assigns them.
 */
package com.elsalor.utils;

import java.security.interfaces.RSAPrivateKey;

public class AllConstants {
    public final static String MY_PRIVATE_KEY_FILE_NAME = "myprvkey.pem";
    public final static String MY_PUBLIC_KEY_FILE_NAME = "mypubkey.pem";

    public static String mStrPublicKeyContent = "";
    public static String mStrDomain = "";
    public static String mStrPort = "";
    public static String mStrPublicKeyMd5 = "";
    public static String mStrQRCodeUrl = "";

    public static RSAPrivateKey mPrivateKey = null;

}
