/*
 * Checks the app's own Base64, HMAC-SHA256, RC4 and CRC code against fixed expected results.
 */
package com.britedor.baseapplet.connection.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.britedor.baseapplet.connection.structs.BufferTools;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Published values: RFC 4648 section 10, RFC 4231 test case 2, the CRC-32 check value. */
public class EncryptionTest {

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void base64MatchesRfc4648WithPadding() {
        // Inputs of five and four bytes give padding of one and two characters.
        assertEquals("Zm9vYmE=", Base64.encodeBytes(bytes("fooba")));
        assertEquals("Zm9vYg==", Base64.encodeBytes(bytes("foob")));
        // '=' travels as '-': BAGWTCPCom swaps it back, EccSignature turns '=' into '-'
        assertArrayEquals(bytes("foob"), Base64.decode("Zm9vYg--".replace("-", "=")));
        // Both spellings of the padding must decode to the same four bytes.
        assertArrayEquals(bytes("foob"), Base64.decode("Zm9vYg==".replace("=", "-")));
    }

    @Test
    public void hmacTakesKeyFirstAsStringAndDataFirstAsBytes() {
        String expected = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843";
        byte[] key = bytes("Jefe");
        byte[] data = bytes("what do ya want for nothing?");
        // The String variant takes the key first and returns hex. The byte variant takes the data
        // first and returns the raw digest. Both must give the same value.
        assertEquals(expected, HMACSHA256.HMAC_SHA256_String(key, data));
        assertArrayEquals(BufferTools.hexStringToByteArray(expected), HMACSHA256.HMACSHA256(data, key));
    }

    @Test
    public void rc4RestoresTheSavedState() {
        TRC4Crypt rc4 = new TRC4Crypt(bytes("key"));
        // Saving the state before the first use and restoring it afterwards rewinds the keystream,
        // so the same plaintext encrypts to the same bytes.
        rc4.RC4SaveState();
        byte[] first = rc4.RC4Crypt(bytes("plain"));
        rc4.RC4RestoreState();
        assertArrayEquals(first, rc4.RC4Crypt(bytes("plain")));
    }

    @Test
    public void crcIsPlainCrc32() {
        // The result must equal the standard CRC-32 check value for the nine ASCII digits.
        assertEquals(0xCBF43926, new MyCRC32().doCRC32_Johnny(bytes("123456789")));
    }
}
