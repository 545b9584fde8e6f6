package com.britedor.baseapplet.connection.threads;

import com.britedor.baseapplet.Applet;

public class VoipEncoder implements Runnable {
    public VoipEncoder(Applet applet) { }
    public void run() { }
    public void endEncoder() { }
}
