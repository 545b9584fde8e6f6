package com.britedor.baseapplet.connection.encryption;

import com.britedor.utils.BALog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A text kept encrypted under a session key for the handshake XML. Text form: Base64 ('=' sent as
 * '-') of the V2 bytes, which are, for ssCipherAES, a 16-byte random IV followed by the AES-256-CTR
 * encryption of the UTF-8 text and its HMAC-SHA256 (TAESCTRDecrypt's signed stream, so a wrong key
 * is refused); for ssCipherRC4, the RC4 encryption of the UTF-8 text.
 */
public class SecureString {
    public static final int ssCipherRC4 = 0;
    public static final int ssCipherAES = 1;
    private static final int AES_KEY_SIZE = 256;
    public String Text;

    private final byte[] key;
    private final int cipher;
    private byte[] secureData;

    public SecureString(byte[] key, int cipher) {
        this.key = key;
        this.cipher = cipher;
    }

    /** Decrypts the text form into Text; false if it is missing, malformed or (AES) made with another key. */
    public boolean LoadFromBase64(String s) {
        try {
            byte[] data = Base64.decode(s.replace("-", "="));
            byte[] text;
            if (cipher == ssCipherAES) {
                text = new TAESCTRDecrypt(Arrays.copyOf(data, 16), key, AES_KEY_SIZE, true)
                        .InvCipherStream(Arrays.copyOfRange(data, 16, data.length));
            } else {
                text = new TRC4Crypt(key).RC4Crypt(data);
            }
            if (text == null) {
                return false;
            }
            Text = new String(text, StandardCharsets.UTF_8);
            secureData = data;
            return true;
        } catch (Exception e) {
            BALog.WriteToLog("[SecureString] LoadFromBase64 - Exception: " + e.getLocalizedMessage());
            return false;
        }
    }

    public void SaveToString_V2(String s) {
        Text = s;
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        if (cipher == ssCipherAES) {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = new TAESCTRDecrypt(iv, key, AES_KEY_SIZE, true).CipherStream(text);
            secureData = ByteBuffer.allocate(16 + encrypted.length).put(iv).put(encrypted).array();
        } else {
            secureData = new TRC4Crypt(key).RC4Crypt(text);
        }
    }

    public String GetSecureBase64Text() {
        return Base64.encodeBytes(secureData).replace("=", "-");
    }
}
