package com.britedor.baseapplet.connection.encryption;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks) over android.util.Base64, which
 * serves every API level from minSdk 21 on. Callers swap '=' and '-' themselves for the wire form.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Characters outside the alphabet are skipped and padding may be missing, so a value whose '='
     * became '-' (EccSignature's key) decodes too. Throws IllegalArgumentException on a lone
     * trailing character.
     */
    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
