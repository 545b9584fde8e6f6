/*
 * Wraps a JCE AES cipher from the BC provider so callers can transform one 16-byte block at a time
 * and read back the stored key bytes.
 */
package com.britedor.baseapplet.connection.encryption;

import com.britedor.utils.BALog;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class TAESEncrypt {

    private byte[] FKey;
    private Cipher AES;

    void initWithKey(byte[] aKey, int aKeySize, int aMode) {
        if(aKey != null) {
            try {
                // An unsupported size is only logged. Setup still goes on and copies aKeySize/8
                // bytes into the fixed 32-byte FKey.
                if(aKeySize != 128 && aKeySize != 192 && aKeySize != 256) {
                    BALog.WriteToLog("TAESEncrypt - initWithKey - Unsupported key size");
                }
                FKey = new byte[32];
                System.arraycopy(aKey, 0, FKey, 0, aKeySize / 8);
                SecretKeySpec skeySpec = new SecretKeySpec(FKey, "AES");
                AES = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
                AES.init(aMode, skeySpec);
            } catch (Exception e) {
                BALog.WriteToLog("TAESEncrypt - initWithKey - Error: "  + e.getLocalizedMessage());
            }
        }
    }

    byte[] Cipher(byte[] aBlockData) {
        byte[] lResult;
        byte[] result;

        if(AES != null) {
            try {
                result = AES.doFinal(aBlockData);
                lResult = new byte[16];
                // With PKCS5 padding, a full 16-byte input yields 32 bytes: the encrypted block
                // followed by a padding block. Only the first 16 bytes are kept.
                if(result.length >= 16) {
                    System.arraycopy(result, 0, lResult, 0, 16);
                }
            } catch (Exception e) {
                BALog.WriteToLog("TAESEncrypt - Cipher - Error: "  + e.getLocalizedMessage());
                return null;
            }
            return lResult;
        }
        return null;
    }

    byte[] GetKey() {
        return FKey;
    }
}
