package com.elsalor.utils;

/**
 * Forwards each message to BLog's singleton through its d method.
 */
public class WriteLog {
    public static void writeLogs(String msg) {
        BLog.getInstance().d(msg);
    }
}
