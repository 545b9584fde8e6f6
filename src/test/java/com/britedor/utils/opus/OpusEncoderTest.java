package com.britedor.utils.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In Robolectric's sandbox: a native library loads in one class loader only, and the session tests load it there. */
@RunWith(RobolectricTestRunner.class)
public class OpusEncoderTest {

    /** A 440 Hz stereo tone through encoder and decoder as the video chat threads use them. */
    @Test
    public void encodedSineDecodesWithSimilarEnergy() throws Exception {
        OpusEncoder encoder = new OpusEncoder();
        encoder.init(48000, 2, OpusDecoder.OPUS_APPLICATION_AUDIO);
        OpusDecoder decoder = new OpusDecoder();
        decoder.init(48000, 2, OpusDecoder.OPUS_APPLICATION_AUDIO);
        byte[] pcm = new byte[3840];
        byte[] packet = new byte[3840];
        short[] decoded = new short[1920];
        double inEnergy = 0, outEnergy = 0;
        for (int frame = 0, n = 0; frame < 25; frame++) {
            for (int i = 0; i < 960; i++, n++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 48000));
                for (int channel = 0; channel < 2; channel++) {
                    pcm[4 * i + 2 * channel] = (byte) sample;
                    pcm[4 * i + 2 * channel + 1] = (byte) (sample >> 8);
                }
                if (frame >= 5) inEnergy += 2.0 * sample * sample;
            }
            int length = encoder.encode(pcm, 960, packet);
            assertEquals(960, decoder.decode(Arrays.copyOf(packet, length), decoded));
            if (frame >= 5) for (short s : decoded) outEnergy += (double) s * s;
        }
        encoder.close();
        decoder.close();
        assertTrue("energy ratio " + outEnergy / inEnergy, Math.abs(outEnergy / inEnergy - 1) < 0.2);
    }
}
