/*
 * Captures stereo 16-bit PCM from the voice-communication source, fills one fixed-size frame at a
 * time, passes unmuted frames to the VoipEncoder and posts each frame's level to the UI thread.
 * The loop runs until another thread sets die or a step throws. In both cases the recorder is
 * stopped and released before run returns.
 */
package com.britedor.baseapplet.connection.threads;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.britedor.baseapplet.Applet;
import com.britedor.utils.BALog;

/**
 * Reads the microphone in 20 ms frames and hands them to the encoder unless the microphone is
 * muted. The frame's peak level (0 to 100, 0 while muted) goes to the VoIP screen.
 */
public class VoipRecorder implements Runnable {
    /**
     * Written by another thread to stop capture, and volatile so the read loop sees the change. It
     * is checked between reads, so a half-filled last frame is not encoded.
     */
    public volatile boolean die;
    private final Applet applet;
    private final VoipEncoder encoder;

    public VoipRecorder(Applet applet, VoipEncoder encoder) {
        this.applet = applet;
        this.encoder = encoder;
    }

    public void run() {
        BALog.WriteToLog("[VoipRecorder] run");
        AudioRecord recorder = null;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(VoipEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, VoipEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            recorder.startRecording();
            while (!die) {
                // Bytes per frame are samples × channels × 2 bytes per sample, e.g. 960 × 2 × 2 =
                // 3840.
                byte[] frame = new byte[VoipEncoder.FRAME_SIZE * VoipEncoder.CHANNELS * 2];
                int read = 0;
                while (read < frame.length && !die) {
                    // read can return fewer bytes than asked, so the offset advances until the
                    // frame is full.
                    int n = recorder.read(frame, read, frame.length - read);
                    if (n < 0) throw new IllegalStateException("AudioRecord read " + n);
                    read += n;
                }
                boolean muted = applet.gatewayConn.voipProcessor.recordMuted;
                if (!muted && !die)
                    encoder.encode(frame);
                double level = muted ? 0 : peakLevel(frame);
                applet.runOnUiThread(() -> applet.voip.setRecordLevel(level));
            }
        } catch (Exception e) {
            BALog.WriteToLog("[VoipRecorder] run - Exception: " + e.getLocalizedMessage());
        }
        if (recorder != null) {
            // stop is only legal on an instance that is recording, and release runs either way to
            // free the microphone.
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                recorder.stop();
            recorder.release();
        }
    }

    /**
     * Highest sample of 16-bit little-endian PCM as a percentage of full scale.
     */
    static double peakLevel(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2)
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        // abs is taken after widening the short to int, so -32768 gives 32768 and 100.0, and a
        // peak of 16384 gives 50.0.
        return peak * 100.0 / 32768;
    }
}
