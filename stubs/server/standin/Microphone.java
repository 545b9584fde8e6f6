// Stand-in for the device's microphone (not part of the app): Robolectric's AudioRecord gets its
// samples from here, in real time as a microphone gives them: a 440 Hz tone, amplitude 8000, the
// same in every channel.
package standin;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone {
    public static final int AMPLITUDE = 8000;

    /** The tone's sample n at 48 kHz (the technician stand-in sends it too). */
    public static short tone(long n) {
        return (short) (AMPLITUDE * Math.sin(2 * Math.PI * 440 * n / 48000));
    }

    /** From now on every AudioRecord reads the tone: 16-bit little-endian stereo at 48 kHz. */
    public static void install() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // a read takes as long as the samples it gives last
                    Thread.sleep(size / 4 * 1000L / 48000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i + 3 < size; i += 4, sample++) {
                    short s = tone(sample);
                    data[offset + i] = data[offset + i + 2] = (byte) s;
                    data[offset + i + 1] = data[offset + i + 3] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }
}
