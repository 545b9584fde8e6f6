package com.britedor.baseapplet.connection.encryption;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In Robolectric's sandbox: a native library loads in one class loader only, and the session tests load it there. */
@RunWith(RobolectricTestRunner.class)
public class PBKDF2HMACSHA256Test {

    /** RFC 7914 section 11, first PBKDF2-HMAC-SHA256 vector; length counts bytes. */
    @Test
    public void derivesThePublishedKey() {
        byte[] key = PBKDF2HMACSHA256.PBKDF2HMACSHA256("passwd".getBytes(), "salt".getBytes(), 1, 64);
        assertEquals("55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc"
                + "49ca9cccf179b645991664b39d77ef317c71b845b1e30bd509112041d3a19783",
                String.format("%0128x", new BigInteger(1, key)));
    }
}
