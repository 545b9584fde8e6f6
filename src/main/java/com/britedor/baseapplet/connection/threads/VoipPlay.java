package com.britedor.baseapplet.connection.threads;

import com.britedor.baseapplet.Applet;

public class VoipPlay implements Runnable {
    public boolean die;
    public VoipPlay(Applet applet) { }
    public void run() { }
    public void setSpeakerVolume(int v) { }
    public void setUsePhoneSpeaker(boolean b) { }
}
