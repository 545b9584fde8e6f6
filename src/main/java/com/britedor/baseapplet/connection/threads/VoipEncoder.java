/*
 * encode queues frames from the recording side. run, on its own thread, takes them in order with a
 * 100 ms poll, so endEncoder stops it within about that time. It encodes each frame into one
 * reused buffer and sends a copy trimmed to the encoded length. An exception ends the loop, and
 * the encoder is closed in either case.
 */
package com.britedor.baseapplet.connection.threads;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.utils.BALog;
import com.britedor.utils.opus.OpusDecoder;
import com.britedor.utils.opus.OpusEncoder;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes the microphone frames VoipRecorder hands over (20 ms of 48 kHz 16-bit stereo) with Opus
 * and sends each packet to the technician as voice data (289).
 */
public class VoipEncoder implements Runnable {
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;
    /**
     * 960 samples per channel at 48000 Hz is 20 ms of audio.
     */
    public static final int FRAME_SIZE = 960;
    private final Applet applet;
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private volatile boolean die;

    public VoipEncoder(Applet applet) {
        this.applet = applet;
    }

    public void run() {
        BALog.WriteToLog("[VoipEncoder] run");
        OpusEncoder opusEncoder = new OpusEncoder();
        try {
            opusEncoder.init(SAMPLE_RATE, CHANNELS, OpusDecoder.OPUS_APPLICATION_VOIP);
            // The output buffer is the size of one raw frame: 960 × 2 channels × 2 bytes = 3840
            // bytes.
            byte[] packet = new byte[FRAME_SIZE * CHANNELS * 2];
            while (!die) {
                byte[] frame = frames.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    int length = opusEncoder.encode(frame, FRAME_SIZE, packet);
                    // sendMessage makes the frame at once, so voice packets go out in the order
                    // they were encoded; a missing connection throws here and ends the loop.
                    applet.gatewayConn.writer.sendMessage(PacketTypes.PCK_VOIP_CALL_DATA, Arrays.copyOf(packet, length));
                }
            }
        } catch (Exception e) {
            BALog.WriteToLog("[VoipEncoder] run - Exception: " + e.getLocalizedMessage());
        }
        opusEncoder.close();
    }

    /**
     * Queues one frame of FRAME_SIZE samples per channel, little-endian, channels interleaved.
     */
    public void encode(byte[] frame) {
        frames.offer(frame);
    }

    public void endEncoder() {
        BALog.WriteToLog("[VoipEncoder] endEncoder");
        die = true;
    }
}
