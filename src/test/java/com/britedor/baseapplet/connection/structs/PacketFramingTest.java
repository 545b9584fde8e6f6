/*
 * Sends frames through a PacketEncoderNew and a PacketDecoderNew over one byte stream, first in
 * the clear and then with keys set on both sides. It also checks that a corrupted frame is
 * refused. setKeys configures the encoder and the decoder alike so their ciphers match. Each test
 * logs into its own temporary folder.
 */
package com.britedor.baseapplet.connection.structs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.britedor.utils.BALog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketFramingTest {

    @Rule public TemporaryFolder logs = new TemporaryFolder();
    private final PacketEncoderNew encoder = new PacketEncoderNew();
    private final PacketDecoderNew decoder = new PacketDecoderNew();
    private final byte[] text = "Device Name - Pixel".getBytes();
    private final byte[] repeated = "<drv><d>Internal Memory</d></drv>".repeat(20).getBytes();

    @Before
    public void logToTemp() {
        // BALog writes under the temporary folder, which is removed after each test.
        BALog.INSTANCE.setDirectory(logs.getRoot() + "/");
    }

    private void assertRoundTrips(boolean encrypted) throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(encoder.encode(101, text));
        // The 33-byte element repeated 20 times gives 660 bytes, repetitive enough to compress.
        wire.write(encoder.encode(102, repeated));
        // The empty keepalive checks that a zero-length payload round-trips.
        wire.write(encoder.encode(PacketTypes.PACKET_KEEPALIVE, new byte[0]));
        // The clear text shows on the wire only when no cipher is set.
        assertEquals(!encrypted, wire.toString().contains("Device Name"));
        ByteArrayInputStream in = new ByteArrayInputStream(wire.toByteArray());
        for (byte[] sent : new byte[][]{text, repeated, new byte[0]}) {
            PacketDecoded packet = decoder.decode(in);
            assertArrayEquals(sent, packet.content);
        }
        // All three frames are read and no bytes remain, so each frame's length was exact.
        assertEquals(0, in.available());
    }

    private void setKeys(int algorithm, boolean hmac) {
        byte[] key = new byte[256];
        Arrays.fill(key, (byte) 7);
        PtrByteArray salt = new PtrByteArray();
        salt.value = "salt".getBytes();
        for (PacketCipher side : new PacketCipher[]{encoder, decoder}) {
            // The third argument is algorithm * 64 + 64: 128 for algorithm 1, 256 for 3 and 320
            // for 4.
            side.setEncryptionKey(key, algorithm, algorithm * 64 + 64, hmac);
            // Both sides derive the same HMAC key from the same password, salt and iteration
            // count.
            if (hmac) side.setHMACKeyFromMasterKey("serverpasswd".getBytes(), salt, 20100);
        }
    }

    @Test
    public void framesRoundTripPlainCompressedAesAndRc4() throws IOException {
        byte[] frame = encoder.encode(102, repeated);
        PacketHeaderEx header = new PacketHeaderEx();
        header.loadFromBytes(frame);
        // The 660-byte payload goes out compressed, with a header length shorter than the payload.
        assertTrue((header.Flags & PacketTypes.PACKET_FLAGS_COMPRESSED) != 0);
        assertTrue(header.PacketLength < repeated.length);
        // Decoding this lone frame shows it stands on its own before the stream tests.
        decoder.decode(new ByteArrayInputStream(frame));
        assertRoundTrips(false);

        // Keys are replaced on the same encoder and decoder between runs.
        setKeys(3, true);
        assertRoundTrips(true);
        setKeys(4, false);
        assertRoundTrips(true);
    }

    @Test
    public void badCrcOrHmacIsRefused() {
        byte[] badCrc = encoder.encode(101, text);
        // Changing byte 4 must make the decoder throw an IOException instead of returning content.
        badCrc[4]++;
        assertThrows(IOException.class, () -> decoder.decode(new ByteArrayInputStream(badCrc)));

        setKeys(1, true);
        byte[] badPayload = encoder.encode(101, text);
        // Flipping one bit at offset 80 of the keyed frame must fail the check.
        badPayload[80] ^= 1;
        decoder.sequenceNumber = 1;
        assertThrows(IOException.class, () -> decoder.decode(new ByteArrayInputStream(badPayload)));
        // The sequence number goes from 1 to 2 even though the frame was refused.
        assertEquals(2, decoder.sequenceNumber);
    }
}
