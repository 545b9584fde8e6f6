/*
 * decode queues packets from any thread. run, on its own thread, polls with a 100 ms timeout, so
 * it notices endDecoder within about that time. It decodes each packet into one reused buffer and
 * passes a trimmed copy to the player. An exception ends the loop, and the Opus decoder is closed
 * in either case.
 */
package com.britedor.baseapplet.connection.threads;

import com.britedor.utils.BALog;
import com.britedor.utils.opus.OpusDecoder;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the technician's Opus voice packets in arrival order and hands the samples to VoipPlay.
 */
public class VoipDecoder implements Runnable {
    private final VoipPlay play;
    private final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private volatile boolean die;

    public VoipDecoder(VoipPlay play) {
        this.play = play;
    }

    public void run() {
        BALog.WriteToLog("[VoipDecoder] run");
        OpusDecoder opusDecoder = new OpusDecoder();
        try {
            opusDecoder.init(VoipEncoder.SAMPLE_RATE, VoipEncoder.CHANNELS, OpusDecoder.OPUS_APPLICATION_VOIP);
            // An Opus packet holds at most 120 ms: 5760 samples per channel.
            short[] pcm = new short[5760 * VoipEncoder.CHANNELS];
            while (!die) {
                byte[] packet = packets.poll(100, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    // samples counts per channel, so 960 samples in stereo give 1920 shorts; the
                    // copy is needed because pcm is overwritten by the next packet.
                    int samples = opusDecoder.decode(packet, pcm);
                    play.play(Arrays.copyOf(pcm, samples * VoipEncoder.CHANNELS));
                }
            }
        } catch (Exception e) {
            BALog.WriteToLog("[VoipDecoder] run - Exception: " + e.getLocalizedMessage());
        }
        opusDecoder.close();
    }

    public void decode(byte[] data) {
        packets.offer(data);
    }

    public void endDecoder() {
        BALog.WriteToLog("[VoipDecoder] endDecoder");
        die = true;
    }
}
