package com.britedor.baseapplet.connection.threads;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketEncoderNew;

import java.io.BufferedOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class TCPWriter implements Runnable {
    public PacketEncoderNew packetEncoder;
    public LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();

    public TCPWriter(BufferedOutputStream out, PacketEncoderNew encoder, BAGWTCPCom conn) { packetEncoder = encoder; }
    public void run() { }
    public void sendMessage(int type, byte[] data) { }
    public void sendMessage(int type, String data) { }
    public void flush() { }
    public void CleanUpAndDie() { }
    public void sendKeepAlive(byte[] data) { }
}
