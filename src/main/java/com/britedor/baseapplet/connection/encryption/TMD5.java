/*
 * Computes an MD5 digest of a buffer prefix and keeps it in output_bytes, to be read as raw bytes
 * or as uppercase hex. HashBuffer must therefore run before DigestArray or getBytes.
 */
package com.britedor.baseapplet.connection.encryption;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest class.
 */

public class TMD5 {
    public byte output_bytes[];

    void HashBuffer(byte[] aBuffer, long aBufferSize) {
        // The cast keeps only the low 32 bits of aBufferSize.
        HashBuffer(aBuffer, (int)aBufferSize);
    }

    public void HashBuffer(byte[] aBuffer, int aBufferSize) {
        byte[] tempArray = new byte[aBufferSize];
        // aBuffer must hold at least aBufferSize bytes, because only that prefix is digested.
        System.arraycopy(aBuffer, 0, tempArray, 0, aBufferSize);
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            output_bytes = m.digest(tempArray);
        } catch (NoSuchAlgorithmException e) {
            // On failure output_bytes keeps its earlier value.
            BALog.WriteToLog("[TDMD5] HashBuffer error: "  + e.getLocalizedMessage());
        }
    }

    public void HashBuffer(byte[] aBuffer) {
        HashBuffer(aBuffer, aBuffer.length);
    }


    public String DigestArray() {
        BufferTools buffer = new BufferTools();
        return buffer.byteArrayToHexString(output_bytes).toUpperCase();
    }

    public byte[] getBytes() {
        return output_bytes;
    }
}
