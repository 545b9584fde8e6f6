/*
 * Exposes native key derivation from a library loaded once, when the class initializes.
 */
package com.britedor.baseapplet.connection.encryption;

public class PBKDF2HMACSHA256 {

    static {
        System.loadLibrary("open_ssl");
    }

    public static native byte[] PBKDF2HMACSHA256(byte[] input, byte[] salt, int rounds, int length);

}
