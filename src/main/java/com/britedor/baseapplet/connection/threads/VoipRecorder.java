package com.britedor.baseapplet.connection.threads;

import com.britedor.baseapplet.Applet;

public class VoipRecorder implements Runnable {
    public boolean die;
    public VoipRecorder(Applet applet, VoipEncoder encoder) { }
    public void run() { }
}
