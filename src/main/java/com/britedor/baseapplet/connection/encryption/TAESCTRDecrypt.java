/*
 * Runs AES in counter mode over byte buffers, with an optional HMAC-SHA256 tag after the
 * ciphertext. The constructor copies the IV into a counter block and prepares a TAESEncrypt in
 * encrypt mode. InvCipher turns each counter block into 16 keystream bytes and XORs them with the
 * data. The counter lives in the object, so successive calls continue the keystream instead of
 * restarting it. CipherStream and InvCipherStream wrap InvCipher, adding or checking a tag keyed
 * with the AES key.
 */
package com.britedor.baseapplet.connection.encryption;

import com.britedor.utils.BALog;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Cipher;

public class TAESCTRDecrypt {
    private byte[] CounterBlock;
    private boolean FSignedStream;
    private long FCounter;
    private TAESEncrypt AES;
    private byte[] IV;

    public TAESCTRDecrypt(byte[] anIV, byte[] aKey, int aKeySize, boolean aSignedStream) {
        try {
            IV = new byte[16];

            CounterBlock = new byte[16];

            // anIV must hold at least 16 bytes. IV keeps the original so that later counter blocks
            // are rebuilt from it rather than from the changed CounterBlock.
            System.arraycopy(anIV,0,IV,0,16);

            System.arraycopy(anIV,0,CounterBlock,0,16);

            FCounter = 0;
            FSignedStream = aSignedStream;
            AES = new TAESEncrypt();
            // CTR mode decrypts by encrypting the counter block
            AES.initWithKey(aKey, aKeySize, Cipher.ENCRYPT_MODE);
        } catch(Exception e) {
            BALog.WriteToLog("TAESCTRDecrypt - TAESCTRDecrypt - Error: "  + e.getLocalizedMessage());
        }
    }

    public byte[] InvCipher(byte[] aSource, int aLength) {
        byte[] destination;
        // Rounds the block count up. A 20-byte input gives 20>>4 = 1, plus 1 for the 4-byte
        // remainder, so 2 blocks, and the last block uses only 4 keystream bytes.
        int blockCount = aLength >> 4;
        if ((aLength % 16) != 0) blockCount++;

        destination = new byte[aLength];
        int blockIndex = 0;

        int position = 0;
        while(blockIndex < blockCount) {
            try {
                // A null keystream or any other failure goes to the catch, which logs and returns
                // null instead of a partial result.
                byte[] keyStream = AES.Cipher(CounterBlock);
                int j;
                if ((aLength-position) >= 16) {
                    j = 16;
                } else {
                    j = aLength-position;
                }

                for(int i = 0; i < j; ++i) {
                    destination[position] = (byte) ((aSource[position] ^ keyStream[i]) & 0xff);
                    position++;
                }

                //Increase counter
                FCounter++;
                // Rebuilds bytes 0..7 as IV XOR the counter in little-endian order, while bytes
                // 8..15 keep the IV. At FCounter 1, byte 0 becomes IV[0]^1. At 256, byte 1 becomes
                // IV[1]^1 and byte 0 is IV[0] again.
                for (int offset = 0; offset < 8; offset++) {
                    CounterBlock[offset] = (byte)(IV[offset] ^  ((FCounter>>(offset*8))&0xff));
                }
                blockIndex++;

            } catch (Exception e) {
                BALog.WriteToLog("TAESCTRDecrypt - InvCipher - Error: "  + e.getLocalizedMessage());
                return null;
            }
        }

        return destination;
    }

    /**
     * Counterpart of InvCipherStream: CTR mode encrypts as it decrypts; a signed stream gets the
     * HMAC-SHA256 of the ciphertext appended.
     */
    public byte[] CipherStream(byte[] aSource) {
        byte[] cipherText = InvCipher(aSource, aSource.length);
        if (!FSignedStream) return cipherText;
        ByteBuffer buf = ByteBuffer.allocate(cipherText.length + 32);
        buf.put(cipherText);
        buf.put(HMACSHA256.HMACSHA256(cipherText, AES.GetKey()));
        return buf.array();
    }

    public byte[] InvCipherStream(byte[] aSourceStream) {
        try {
            byte[] tempBuffer;
            byte[] signatureBuffer;
            byte[] streamBuffer;
            int streamLength = aSourceStream.length;
            streamBuffer = new byte[streamLength];

            System.arraycopy(aSourceStream, 0, streamBuffer, 0, streamLength);

            // Unsigned streams pass straight through. A signed stream shorter than 32 bytes leaves
            // signatureOK false and is rejected.
            boolean signatureOK = !FSignedStream;
            if(FSignedStream) {
                if(streamLength >= 32) {

                    streamLength -= 32;

                    tempBuffer = new byte[streamLength];

                    signatureBuffer = new byte[32];

                    System.arraycopy(streamBuffer, streamLength, signatureBuffer, 0, 32);

                    System.arraycopy(streamBuffer, 0, tempBuffer, 0, streamLength);

                    // The tag covers the ciphertext and is checked before any decryption, so a
                    // mismatch never advances the counter.
                    signatureOK = MessageDigest.isEqual(HMACSHA256.HMACSHA256(tempBuffer, AES.GetKey()), signatureBuffer);
                }
            }

            if(signatureOK) {
                // Only the first streamLength bytes are decrypted, which leaves out the trailing
                // tag of a signed stream.
                tempBuffer = InvCipher(streamBuffer,streamLength);
                ByteBuffer buf = ByteBuffer.allocate(streamLength);
                buf.put(tempBuffer);
                return buf.array();
            }
            BALog.WriteToLog("TAESCTRDecrypt - InvCipherStream - Signature mismatch");
            return null;
        } catch(Exception e) {
            BALog.WriteToLog("TAESCTRDecrypt - InvCipherStream - Error: "  + e.getLocalizedMessage());
            return null;
        }
    }
}
