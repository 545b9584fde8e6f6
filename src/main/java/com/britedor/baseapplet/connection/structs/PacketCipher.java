package com.britedor.baseapplet.connection.structs;

import com.britedor.baseapplet.connection.encryption.HMACSHA256;
import com.britedor.baseapplet.connection.encryption.PBKDF2HMACSHA256;
import com.britedor.baseapplet.connection.encryption.TAESCTRDecrypt;
import com.britedor.baseapplet.connection.encryption.TRC4Crypt;

import java.nio.ByteBuffer;

/**
 * The keys PacketEncoderNew and PacketDecoderNew share. A frame is a PacketHeaderEx (72 bytes)
 * followed by PacketLength payload bytes:
 * - SequenceNumber counts the frames of one direction from 1; the decoder takes only the next one.
 * - Flags: PACKET_FLAG_EXTENDED_HEADER always, PACKET_FLAGS_COMPRESSED when the payload is zlib
 *   (the encoder compresses when that makes it shorter); UnCompressedLength is the length before.
 * - RandomData: 16 random bytes, the IV of AES-CTR.
 * - After setEncryptionKey the (compressed) payload is encrypted: algorithm 1/2/3 = AES-128/192/256
 *   in CTR mode, followed by the HMAC-SHA256 of the ciphertext when hmac is on (TAESCTRDecrypt's
 *   signed stream); 4 = RC4, one stream per direction running on across frames.
 * - HeaderCRC: MyCRC32 over the first 40 header bytes with the CRC zeroed.
 * - After setHMACKeyFromMasterKey: HMACSHA256Sig = HMAC-SHA256 of the first 40 header bytes and the
 *   payload under that key (32 bytes of PBKDF2-SHA256); zeros before.
 */
abstract class PacketCipher {
    int sequenceNumber;
    byte[] hmacKey;
    private byte[] key;
    private int algorithm;
    private boolean hmac;
    private TRC4Crypt rc4;

    public void setHMACKeyFromMasterKey(byte[] masterKey, PtrByteArray salt, int rounds) {
        hmacKey = PBKDF2HMACSHA256.PBKDF2HMACSHA256(masterKey, salt.value, rounds, 32);
    }

    public void setEncryptionKey(byte[] key, int algorithm, int keySize, boolean hmac) {
        this.key = key;
        this.algorithm = algorithm;
        this.hmac = hmac;
        rc4 = algorithm == 4 ? new TRC4Crypt(key) : null;
    }

    /** Encrypts or decrypts a payload as the header says; null when an AES HMAC does not match. */
    byte[] crypt(PacketHeaderEx header, byte[] payload, boolean encrypt) {
        if (key == null) return payload;
        if (rc4 != null) return rc4.RC4Crypt(payload);
        TAESCTRDecrypt aes = new TAESCTRDecrypt(header.RandomData, key, 64 + 64 * algorithm, hmac);
        return encrypt ? aes.CipherStream(payload) : aes.InvCipherStream(payload);
    }

    byte[] signature(PacketHeaderEx header, byte[] payload) {
        if (hmacKey == null) return new byte[32];
        byte[] headerBytes = header.getBytesCRC();
        return HMACSHA256.HMACSHA256(ByteBuffer.allocate(headerBytes.length + payload.length)
                .put(headerBytes).put(payload).array(), hmacKey);
    }
}
