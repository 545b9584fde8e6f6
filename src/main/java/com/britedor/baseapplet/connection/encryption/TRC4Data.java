/*
 * Holds the working RC4 permutation in Key and its post-scheduling copy in OrgKey; Erase
 * zero-fills both.
 */
package com.britedor.baseapplet.connection.encryption;

public class TRC4Data {
    byte[] Key;
    byte[] OrgKey;

    public TRC4Data() {
        Key = new byte[256];
        OrgKey= new byte[256];
    }

    public void Erase() {
        int i;
        for(i = 0; i < Key.length; i++) Key[i] = 0x00;
        for(i = 0; i < OrgKey.length; i++) OrgKey[i] = 0x00;
    }
}
