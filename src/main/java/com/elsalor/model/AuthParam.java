package com.elsalor.model;

import com.elsalor.utils.base64Utils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;

/**
 * A signed request to auth.php: type ("auth" or "remove"), the ip, the uuid from the QR code, hash
 * (the md5 that names the phone's registered public key) and time (seconds), signed with
 * SHA256withRSA over "type,ip,uuid,hash,time"; the signature in base64Utils' base64.
 */
public class AuthParam {
    private String type;
    private String ip;
    private String uuid;
    private String hash;
    private long time;
    private String sign;

    /**
     * keyMd5 must name the public key that pairs with privateKey, or the server cannot check the
     * signature.
     */
    public static String formatSendData(String ip, String uuid, String keyMd5, RSAPrivateKey privateKey) throws Exception {
        return format("auth", ip, uuid, keyMd5, privateKey);
    }

    static String format(String type, String ip, String uuid, String keyMd5, RSAPrivateKey privateKey) throws Exception {
        AuthParam param = new AuthParam();
        param.type = type;
        param.ip = ip;
        param.uuid = uuid;
        param.hash = keyMd5;
        // Seconds, both sent and signed: 1,700,000,123 ms becomes 1,700,000.
        param.time = System.currentTimeMillis() / 1000;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update((type + "," + ip + "," + uuid + "," + keyMd5 + "," + param.time).getBytes(StandardCharsets.UTF_8));
        param.sign = base64Utils.encode(signature.sign());
        // Gson writes the private fields by name, so renaming one changes the JSON key.
        return new Gson().toJson(param);
    }
}
