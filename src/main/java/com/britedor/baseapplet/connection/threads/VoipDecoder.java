package com.britedor.baseapplet.connection.threads;

public class VoipDecoder implements Runnable {
    public VoipDecoder(VoipPlay play) { }
    public void run() { }
    public void decode(byte[] data) { }
    public void endDecoder() { }
}
