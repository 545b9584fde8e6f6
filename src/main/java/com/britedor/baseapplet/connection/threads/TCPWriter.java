/*
 * One writer thread takes items from the queue in order, writes the byte arrays, counts down the
 * latches and flushes only when the queue is empty. flush and CleanUpAndDie put latches into that
 * same queue: one to learn when earlier frames are written, and one to wake a thread blocked in
 * take.
 */
package com.britedor.baseapplet.connection.threads;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketEncoderNew;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.utils.BALog;

import java.io.BufferedOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the packets of the session. Any thread may call sendMessage: the frame is made at once,
 * so it carries the keys of that moment, and queued in `messages` for this thread to write.
 */
public class TCPWriter implements Runnable {
    private final static String TAG = "TCPWriter";

    public PacketEncoderNew packetEncoder;
    /**
     * Holds encoded frames (byte[]) and CountDownLatch markers in send order; any other object put
     * here is taken and skipped.
     */
    public LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();

    private final BufferedOutputStream out;
    private volatile boolean die;

    public TCPWriter(BufferedOutputStream out, PacketEncoderNew encoder, BAGWTCPCom conn) {
        this.out = out;
        packetEncoder = encoder;
    }

    @Override
    public void run() {
        BALog.WriteToLog("[" + TAG + "] - run");
        try {
            while (!die) {
                Object message = messages.take();
                if (message instanceof byte[]) {
                    out.write((byte[]) message);
                }
                // Flushing only when nothing else waits sends a burst of frames in one flush; the
                // flush comes before the countdown, so flush() returns only after earlier bytes
                // left the buffer.
                if (messages.isEmpty()) {
                    out.flush();
                }
                if (message instanceof CountDownLatch) {
                    ((CountDownLatch) message).countDown();
                }
            }
        } catch (Exception e) {
            // A write failure ends this thread; frames still queued stay unsent, and each later
            // flush waits the full timeout.
            BALog.WriteToLog("[" + TAG + "] - run - Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Synchronized so encoding and queueing form one step: the encoder numbers frames in call
     * order, and without the lock two threads could queue them out of sequence, which the receiver
     * refuses.
     */
    public synchronized void sendMessage(int type, byte[] data) {
        messages.add(packetEncoder.encode(type, data));
    }

    public void sendMessage(int type, String data) {
        // String.getBytes uses the platform's default charset.
        sendMessage(type, data.getBytes());
    }

    public void sendKeepAlive(byte[] data) {
        sendMessage(PacketTypes.PACKET_KEEPALIVE, data);
    }

    /** Waits (at most 5 s) until everything sent so far is written. */
    public void flush() {
        CountDownLatch written = new CountDownLatch(1);
        messages.add(written);
        try {
            // The result of await is ignored: after 5 seconds this returns whether or not the
            // frames were written.
            written.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            BALog.WriteToLog("[" + TAG + "] - flush - Interrupted");
        }
    }

    public void CleanUpAndDie() {
        BALog.WriteToLog("[" + TAG + "] - CleanUpAndDie");
        die = true;
        // A zero-count latch wakes a thread blocked in take so it sees die; frames queued before
        // it are still written first.
        messages.add(new CountDownLatch(0));
    }
}
