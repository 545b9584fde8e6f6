package com.britedor.baseapplet.connection.encryption;

import com.britedor.baseapplet.connection.structs.BufferTools;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256. The two methods take their arguments in opposite orders: the string form is
 * (key, data), as the STAGE1 answer calls it; the byte form is (data, key), as the AES stream
 * signature check calls it.
 */
public class HMACSHA256 {

    /**
     * Returns the signature as lower-case hex, 64 characters.
     */
    public static String HMAC_SHA256_String(byte[] key, byte[] data) {
        return BufferTools.byteArrayToHexString(HMACSHA256(data, key));
    }

    /**
     * Returns the 32-byte signature of data under key.
     */
    public static byte[] HMACSHA256(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // every Java and Android runtime has HmacSHA256, and it takes a key of any length
            throw new IllegalStateException(e);
        }
    }
}
