/*
 * Round-trips a short text through SecureString with each cipher, and checks TAESEncrypt on a
 * block shorter than 16 bytes. roundTrip saves the text with one key, then loads it into a new
 * SecureString with another key. It returns the text, or null when loading fails.
 */
package com.britedor.baseapplet.connection.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureStringTest {

    private static String roundTrip(int cipher, byte[] saveKey, byte[] loadKey) {
        SecureString saved = new SecureString(saveKey, cipher);
        saved.SaveToString_V2("<MODE>desktop</MODE>");
        SecureString loaded = new SecureString(loadKey, cipher);
        // A false result from LoadFromBase64 becomes null here, so the tests can compare text or
        // failure with one assert.
        return loaded.LoadFromBase64(saved.GetSecureBase64Text()) ? loaded.Text : null;
    }

    @Test
    public void bothCiphersRoundTripAndAesRefusesAnotherKey() {
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes();
        byte[] other = "0123456789abcdef0123456789abcdeX".getBytes();
        assertEquals("<MODE>desktop</MODE>", roundTrip(SecureString.ssCipherAES, key, key));
        assertEquals("<MODE>desktop</MODE>", roundTrip(SecureString.ssCipherRC4, key, key));
        // A key that differs only in its last byte makes loading with AES fail.
        assertEquals(null, roundTrip(SecureString.ssCipherAES, key, other));
        // A null input is refused with false.
        assertFalse(new SecureString(key, SecureString.ssCipherAES).LoadFromBase64(null));
        SecureString padded = new SecureString(key, SecureString.ssCipherRC4);
        padded.SaveToString_V2("ab");
        // The two-character text encrypts to a length that needs Base64 padding, which appears as
        // '-' at the end.
        assertTrue(padded.GetSecureBase64Text().endsWith("-"));
    }

    @Test
    public void aesCiphersABlockShorterThan16Bytes() {
        TAESEncrypt aes = new TAESEncrypt();
        aes.initWithKey("0123456789abcdef".getBytes(), 128, Cipher.ENCRYPT_MODE);
        byte[] padded = Arrays.copyOf("short".getBytes(), 16); // as PKCS5 pads it: 11 bytes of 11
        // Five data bytes leave 16 - 5 = 11 bytes of padding, each holding the value 11.
        Arrays.fill(padded, 5, 16, (byte) 11);
        byte[] block = aes.Cipher(padded);
        assertEquals(16, block.length);
        // Given only the five unpadded bytes, Cipher must pad them the same way and return the
        // identical single block.
        assertArrayEquals(block, aes.Cipher("short".getBytes()));
    }
}
