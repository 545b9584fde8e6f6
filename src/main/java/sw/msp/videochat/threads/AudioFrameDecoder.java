/*
 * Plays received Opus audio. process() queues encoded packets from any thread. run(), on its own
 * thread, takes the packets one at a time, decodes each into 16-bit stereo PCM at 48000 Hz and
 * writes it to a streaming AudioTrack. The constructor sets up the decoder and starts playback
 * before run() begins. stop() sets die, which ends the loop; run() then stops and releases the
 * track and closes the decoder, and packets still queued are not played.
 */
package sw.msp.videochat.threads;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.britedor.utils.BALog;
import com.britedor.utils.opus.OpusDecoder;

import java.util.concurrent.LinkedBlockingQueue;

public class AudioFrameDecoder implements Runnable {

    /**
     * Samples per channel in one decoded frame. 960 at 48000 Hz is 20 ms, so decode() allocates
     * 960 × 2 = 1920 shorts per packet.
     */
    public static final int FRAME_SIZE = 960;
    public static final int SAMPLE_RATE =  48000;
    public static final int NUMBER_OF_CHANNELS = 2;
    private OpusDecoder opusDecoder;
    private AudioTrack track;

    /**
     * Unbounded, so put() in process() never waits for space. It is typed as Object, but process()
     * only ever puts byte[].
     */
    private final LinkedBlockingQueue<Object> packets = new LinkedBlockingQueue<Object>();

    /**
     * Set by stop() or by a failed initDecoder(). run() checks it once per pass, so the thread
     * ends after the current sleep or packet.
     */
    public volatile boolean die;

    public AudioFrameDecoder () {
        initDecoder();
    }

    @Override
    public void run () {
        BALog.WriteToLog ("[AudioFrameDecoder] run");
        try {
            while (!die) {
                // Polls instead of blocking in take(), so a stop() while the queue is empty is
                // seen after at most one 1 ms sleep.
                if (packets.isEmpty()) {
                    Thread.sleep(1);
                }
                else {
                    byte[] data = (byte[]) packets.take();
                    decode(data);
                }
            }

            // Cleanup runs on this thread after the loop, so the track and decoder are not
            // released while decode() may still be using them.
            track.stop();
            track.release();
            opusDecoder.close();

        } catch (Exception e) {
            BALog.WriteToLog("[AudioFrameDecoder] run - Exception: "+e.getLocalizedMessage());
        }
    }

    public void process (byte[] voiceBytesEncoded) {
        try {
            packets.put(voiceBytesEncoded);
        } catch (Exception e) {
            BALog.WriteToLog("[AudioFrameDecoder] process - Exception: "+e.getLocalizedMessage());
        }
    }

    private void initDecoder () {
        BALog.WriteToLog ("[AudioFrameDecoder] initDecoder");
        try {
            opusDecoder = new OpusDecoder();
            opusDecoder.init (SAMPLE_RATE, NUMBER_OF_CHANNELS, OpusDecoder.OPUS_APPLICATION_AUDIO);

            if (track == null) {
                // The track buffer is twice the minimum size reported for 48000 Hz stereo 16-bit.
                int minBufferSize = AudioRecord.getMinBufferSize (SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize*2, AudioTrack.MODE_STREAM);

                // Playback starts only if the track initialized; otherwise the track is left
                // created but not playing.
                if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                    track.play();
                }
            }
        } catch (Exception e) {
            BALog.WriteToLog("[AudioFrameDecoder] initDecoder - Exception: "+e.getLocalizedMessage());
            // A setup failure marks the instance dead, so run() leaves its loop at once.
            die = true;
        }
    }

    private void decode(byte[] voiceBytesEncoded) {
        short[] decoded = new short[FRAME_SIZE*NUMBER_OF_CHANNELS];
        try {
            // The output array holds one full 20 ms stereo frame of 1920 shorts, and the whole
            // array is written to the track.
            opusDecoder.decode(voiceBytesEncoded, decoded);
            track.write(decoded, 0, decoded.length);
        } catch (Exception e) {
            // A failed packet is passed over; the next one is decoded.
            BALog.WriteToLog("[AudioFrameDecoder] decode - Exception: "+e.getLocalizedMessage());
        }
    }

    public void stop() {
        BALog.WriteToLog("[AudioFrameDecoder] stop");
        die = true;
    }
}
