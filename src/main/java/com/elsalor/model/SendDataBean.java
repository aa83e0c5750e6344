/*
 * Holds four string values, a domain, a UUID, an IP and a server name, with a getter and setter
 * for each so they can be carried together as one object.
 */
package com.elsalor.model;

public class SendDataBean {

    private String mStrDomain;
    private String mUuid;
    private String mIp;
    private String mServerName;

    public SendDataBean(String strDomain, String uuid, String ip, String serverName) {
        // Each field is first set to an empty string and then replaced by its argument, so a null
        // argument still leaves that field null.
        mStrDomain = "";
        mUuid = "";
        mIp = "";
        mServerName = "";
        mStrDomain = strDomain;
        mUuid = uuid;
        mIp = ip;
        mServerName = serverName;
    }

    public String getmStrDomain() {
        return mStrDomain;
    }

    public void setmStrDomain(String mStrDomain) {
        this.mStrDomain = mStrDomain;
    }

    public String getmUuid() {
        return mUuid;
    }

    public void setmUuid(String mUuid) {
        this.mUuid = mUuid;
    }

    public String getmIp() {
        return mIp;
    }

    public void setmIp(String mIp) {
        this.mIp = mIp;
    }

    public String getmServerName() {
        return mServerName;
    }

    public void setmServerName(String mServerName) {
        this.mServerName = mServerName;
    }
}
