package com.britedor.baseapplet.connection.threads;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoderNew;

import java.io.BufferedInputStream;

public class TCPReader implements Runnable {
    public TCPReader(BufferedInputStream in, PacketDecoderNew decoder, BAGWTCPCom conn, TCPWriter writer) { }
    public void run() { }
    public void CleanUpAndDie() { }
}
