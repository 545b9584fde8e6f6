package com.britedor.baseapplet.connection.modules;

import android.media.Image;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.threads.TCPWriter;

public class RemoteDesktopProcessor {
    public boolean rdResumed;
    public String newMonitor = "";
    public Monitor selectedMonitor = new Monitor();
    public ImageEncoder imageEncoder = new ImageEncoder();

    public RemoteDesktopProcessor(BAGWTCPCom conn, TCPWriter writer) { }
    public void RoutePacket(PacketDecoded decodedPck) { }
    public void setMonitor(String id) { }
    public void resumeRemoteDesktop() { }
    public void pauseRemoteDesktop() { }
    public void cleanUpAndDie() { }
    public void selectMonitor(String id) { }
    public void sendDisplayInformation() { }
    public void sendClipboard(String text) { }

    public static class Monitor {
        public String id = "";
    }

    public class ImageEncoder {
        public boolean isFirstImage;
        public boolean recalculate;
        public void encodeImageScreen(Image image) { }
    }
}
