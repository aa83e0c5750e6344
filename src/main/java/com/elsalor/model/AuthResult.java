package com.elsalor.model;

/**
 * The server's answer: result is "ok" or the error text; lastip is the ip that the same key had let
 * into this server before, now replaced.
 */
public class AuthResult {
    /**
     * Filled by Gson from the JSON answer; there are no setters.
     */
    private String result;
    private String lastip;

    public String getResult() {
        return result;
    }

    public String getLastip() {
        return lastip;
    }
}
