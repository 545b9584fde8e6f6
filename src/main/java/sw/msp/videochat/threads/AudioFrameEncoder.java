/*
 * Captures microphone audio and hands it out as Opus packets. The constructor probes for a working
 * AudioRecord and starts recording. run(), on its own thread, creates an Opus encoder that matches
 * the recorder's rate and channel count. It then reads 20 ms frames and passes each encoded packet
 * to the Callback set through setOnAudioFrameEncoded(). While muted is true or no callback is set,
 * no frames are read. stop() sets die; run() then stops and releases the recorder and closes the
 * encoder.
 */
package sw.msp.videochat.threads;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.britedor.utils.BALog;
import com.britedor.utils.opus.OpusDecoder;
import com.britedor.utils.opus.OpusEncoder;

public class AudioFrameEncoder implements Runnable {

    /**
     * Volatile because another thread sets it while run() checks it and calls it.
     */
    private volatile Callback onAudioFrameEncoded;
    private AudioRecord recorder;
    /**
     * Set by stop() or by any setup failure. run() checks it before each frame.
     */
    private volatile boolean die;
    /**
     * Read on each loop pass. While it is true the recorder is not read, so no packets are
     * produced.
     */
    public volatile boolean muted;

    public AudioFrameEncoder() {
        startRecording();
    }

    @Override
    public void run () {
        BALog.WriteToLog("[AudioFrameEncoder] run");
        try {
            // One 20 ms 16-bit frame of the recorder's rate and channels, e.g. 3840 bytes = 960
            // frames × 2 channels × 2 bytes at 48000 Hz stereo.
            int frameSize = recorder.getSampleRate() / 50;
            byte [] original_array = new byte[frameSize * recorder.getChannelCount() * 2];
            // Output buffer for one encoded packet, as large as a whole 48000 Hz stereo PCM frame.
            // encode() returns how many of these bytes it filled.
            byte [] encoded_array = new byte[3840];

            // Uses the rate and channel count the recorder actually got from findAudioRecord(),
            // which may differ from 48000 Hz stereo.
            OpusEncoder opusEncoder = initOpusEncoder(recorder.getSampleRate(), recorder.getChannelCount());
            if (opusEncoder != null) {
                while (!die) {
                    if (!muted && onAudioFrameEncoded != null) {
                        // A short or negative read count leaves that frame unencoded.
                        int numberOfBytesRead = recorder.read(original_array, 0, original_array.length);
                        // Only a whole frame is encoded; frameSize is the samples per channel
                        // in it.
                        if (numberOfBytesRead == original_array.length) {
                            int encodedBytes = opusEncoder.encode(original_array, frameSize, encoded_array);

                            // A fresh array of exactly encodedBytes, so the callback can keep it
                            // while encoded_array is reused for the next frame.
                            byte [] toSend = copyBytesToNewArray(encoded_array, encodedBytes);

                            onAudioFrameEncoded.onAudioFrameEncoded(toSend);
                        }
                    }
                }
            }
            else {
                BALog.WriteToLog("[AudioFrameEncoder] Failed to initialize OpusEncoder");
            }

            // Reached after the loop ends, and also when the encoder failed to initialize.
            recorder.stop();
            recorder.release();
            if (opusEncoder != null) {
                opusEncoder.close();
            }

        } catch (Exception e) {
            BALog.WriteToLog("[AudioFrameEncoder] run - Exception: "+e.getLocalizedMessage());
            die = true;
        }
    }

    private OpusEncoder initOpusEncoder (int sampleRate, int channels) {
        BALog.WriteToLog("[AudioFrameEncoder] initOpusEncoder");
        OpusEncoder opusEncoder = null;
        try {
            opusEncoder = new OpusEncoder();
            opusEncoder.init (sampleRate, channels, OpusDecoder.OPUS_APPLICATION_AUDIO);
        } catch(Exception e) {
            BALog.WriteToLog("[AudioFrameEncoder] initOpusEncoder - Exception: "+e.getLocalizedMessage());
            // On failure the encoder is discarded and die is set, so run() only logs and cleans
            // up.
            die = true;
            opusEncoder = null;
        }
        return opusEncoder;
    }

    private void startRecording() {
        BALog.WriteToLog("[AudioFrameEncoder] startRecording");
        this.recorder = initAndStartAudioRecord();
        // With no recorder there is nothing to capture, so die is set to end any loop at once.
        if (this.recorder == null) {
            BALog.WriteToLog("[AudioFrameEncoder] startRecording - Error starting recorder");
            die = true;
        }
    }

    private AudioRecord initAndStartAudioRecord () {
        BALog.WriteToLog("[AudioFrameEncoder] initAndStartAudioRecord");
        AudioRecord audioRecorder = null;
        try {
            // If no configuration works, findAudioRecord() returns null and startRecording() on it
            // throws, which lands in the catch below.
            audioRecorder = findAudioRecord();
            audioRecorder.startRecording();
        }
        catch (Exception e) {
            BALog.WriteToLog("[AudioFrameEncoder] initAndStartAudioRecord - Exception: "+e.getLocalizedMessage());
            die = true;
            audioRecorder = null;
        }
        return audioRecorder;
    }

    /**
     * Tried in this order, so 48000 Hz, the rate the decoder plays at, comes first and the other
     * rates are fallbacks.
     */
    private static final int[] mSampleRates = new int[] { 48000, 8000, 11025, 22050, 44100 };

    /**
     * Tries each rate in turn; within a rate, 16-bit before 8-bit, and within a format, stereo
     * before mono. It returns the first AudioRecord that reaches STATE_INITIALIZED, e.g. 48000 Hz
     * 16-bit stereo where the device supports it. It returns null if all 20 combinations fail.
     */
    public AudioRecord findAudioRecord () {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO }) {
                    try {
                        BALog.WriteToLog("[AudioFrameEncoder] findAudioRecord - Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        if ( bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord( MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                BALog.WriteToLog("[AudioFrameEncoder] findAudioRecord - WORKING.");
                                return recorder;
                            } else {
                                BALog.WriteToLog("[AudioFrameEncoder] findAudioRecord - Not initialized");
                                // Released before the next combination is tried, so the failed
                                // instance does not keep its native resources.
                                recorder.release();
                            }
                        }
                        else {
                            BALog.WriteToLog("[AudioFrameEncoder] findAudioRecord - Bad value");
                        }
                    } catch (Exception e) {
                        // Any exception just moves on to the next combination.
                        BALog.WriteToLog("[AudioFrameEncoder] findAudioRecord - "+rate + "Exception, keep trying.");
                    }
                }
            }
        }
        return null;
    }

    public void stop() {
        BALog.WriteToLog("[AudioFrameEncoder] stop");
        die = true;
    }

    public interface Callback {
        void onAudioFrameEncoded(byte [] bytes);
    }

    /**
     * Copies the first length bytes of src; length must not be greater than src.length.
     */
    private static byte[] copyBytesToNewArray (byte[] src, int length) {
        byte[] out = new byte[length];
        System.arraycopy(src, 0, out, 0, length);
        return out;
    }

    public void setOnAudioFrameEncoded(Callback onAudioFrameEncoded) {
        this.onAudioFrameEncoded = onAudioFrameEncoded;
    }
}
