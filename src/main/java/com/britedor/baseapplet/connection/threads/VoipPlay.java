/*
 * play queues decoded samples. run, on its own thread, sets the audio routing and opens a stereo
 * 16-bit voice-call track with twice the minimum buffer. It then scales each frame by the volume,
 * writes it as little-endian bytes and posts its peak level to the UI thread. When die is set or
 * an exception occurs, the track is stopped and released and the audio mode goes back to normal.
 */
package com.britedor.baseapplet.connection.threads;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.britedor.baseapplet.Applet;
import com.britedor.utils.BALog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the decoded voice at the chosen speaker volume (0 to 100), through the phone's earpiece
 * or its loudspeaker, and shows the played peak level (0 to 100) on the VoIP screen.
 */
public class VoipPlay implements Runnable {
    public volatile boolean die;
    private final Applet applet;
    private final AudioManager audioManager;
    private final LinkedBlockingQueue<short[]> frames = new LinkedBlockingQueue<>();
    /**
     * Read for each sample during conversion, so a change applies from the next sample on; 100
     * leaves samples unchanged and 50 halves them.
     */
    private volatile int speakerVolume = 100;

    public VoipPlay(Applet applet) {
        this.applet = applet;
        audioManager = (AudioManager) applet.getSystemService(Context.AUDIO_SERVICE);
    }

    public void run() {
        BALog.WriteToLog("[VoipPlay] run");
        AudioTrack track = null;
        try {
            // The preference is read through gatewayConn, so the VoIP processor must exist when
            // playback starts; otherwise the exception ends run at once.
            setUsePhoneSpeaker(applet.gatewayConn.voipProcessor.usePhoneSpeaker);
            int bufferSize = AudioTrack.getMinBufferSize(VoipEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, VoipEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
            track.play();
            while (!die) {
                short[] pcm = frames.poll(100, TimeUnit.MILLISECONDS);
                if (pcm == null) continue;
                byte[] out = new byte[pcm.length * 2];
                for (int i = 0; i < pcm.length; i++) {
                    // Example: sample 20000 at volume 50 gives 10000, which is 0x2710, written as
                    // byte 0x10 then byte 0x27.
                    int sample = pcm[i] * speakerVolume / 100;
                    out[2 * i] = (byte) sample;
                    out[2 * i + 1] = (byte) (sample >> 8);
                }
                track.write(out, 0, out.length);
                // The level is measured on this thread; only the screen update is posted to the UI
                // thread.
                double level = VoipRecorder.peakLevel(out);
                applet.runOnUiThread(() -> applet.voip.setPlayLevel(level));
            }
        } catch (Exception e) {
            BALog.WriteToLog("[VoipPlay] run - Exception: " + e.getLocalizedMessage());
        }
        if (track != null) {
            track.stop();
            track.release();
        }
        // The routing is reset even after an exception, since setUsePhoneSpeaker changed the
        // device-wide audio mode.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Queues samples (channels interleaved) for playing.
     */
    void play(short[] pcm) {
        frames.offer(pcm);
    }

    public void setSpeakerVolume(int volume) {
        speakerVolume = volume;
    }

    /**
     * The phone speaker is the earpiece of a call; otherwise the loudspeaker plays.
     */
    public void setUsePhoneSpeaker(boolean usePhoneSpeaker) {
        // The mode stays set until run resets it to normal when playback ends.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(!usePhoneSpeaker);
    }
}
