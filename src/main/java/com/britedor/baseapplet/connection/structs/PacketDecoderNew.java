package com.britedor.baseapplet.connection.structs;

public class PacketDecoderNew {
    public void setHMACKeyFromMasterKey(byte[] masterKey, PtrByteArray salt, int rounds) { }
    public void setEncryptionKey(byte[] key, int algorithm, int keySize, boolean hmac) { }
}
