/*
 * Gson maps these fields to and from the JSON keys of the same names, both in the server's QR text
 * and in auth.txt. formatRemoveData signs a "remove" request for the record with the key and key
 * hash held in AllConstants, so those must be loaded first.
 */
package com.elsalor.model;

import com.elsalor.utils.AllConstants;

/**
 * One authorised server, as the list and auth.txt keep it.
 */
public class AuthRecord {
    private String ip;
    private String domain;
    /**
     * Keeps the underscore so that Gson's default field naming matches the JSON key server_name.
     */
    private String server_name;
    private String uuid;
    /**
     * Held as text; records in auth.txt may carry an empty port.
     */
    private String port;
    /**
     * Only written, through setTime; no getter reads it back.
     */
    private long time;

    /**
     * The signed request that takes the record's ip out of its server again.
     */
    public static String formatRemoveData(AuthRecord record) throws Exception {
        return AuthParam.format("remove", record.getIp(), record.getUuid(), AllConstants.mStrPublicKeyMd5, AllConstants.mPrivateKey);
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
