package com.elsalor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elsalor.model.AuthRecord;
import com.elsalor.model.SendDataBean;
import com.google.gson.Gson;

import java.util.regex.Pattern;

public class Utils {
    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key's base64 in PEM lines of 64 characters, each ending with a line break.
     */
    public static String formatKey(String key) {
        StringBuilder pem = new StringBuilder();
        // A 130-character key gives lines of 64, 64 and 2 characters; an empty key gives an empty
        // string.
        for (int i = 0; i < key.length(); i += 64) {
            pem.append(key, i, Math.min(i + 64, key.length())).append('\n');
        }
        return pem.toString();
    }

    /**
     * Reads the server's QR text, JSON with the fields that AuthRecord stores (domain, uuid, ip,
     * server_name, port); the port goes to AllConstants.mStrPort. Null for an empty text.
     */
    public static SendDataBean formatSendDate(String qrCode) {
        // Gson returns null for empty text and throws JsonSyntaxException for text that isn't
        // JSON.
        AuthRecord record = new Gson().fromJson(qrCode, AuthRecord.class);
        if (record == null) {
            return null;
        }
        // Overwrites the global port on every scan, with null when the QR text has no port.
        AllConstants.mStrPort = record.getPort();
        return new SendDataBean(record.getDomain(), record.getUuid(), record.getIp(), record.getServer_name());
    }

    /**
     * The url with its host (and any port after it) replaced by host:port.
     */
    public static String replaceDomainAndPort(String port, String host, String url) {
        return url.replaceFirst("//" + Pattern.quote(host) + "(:\\d+)?", "//" + host + ":" + port);
    }

    /**
     * A mainland China mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isPhoneNumber(String phone) {
        // matches() needs the whole text: "13800138000" passes, "12800138000" and 12 digits fail.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
