package com.britedor.baseapplet.connection.modules;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;

public class LaserPointerProcessor implements Runnable {
    public LaserPointerProcessor(BAGWTCPCom conn) { }
    public void RoutePacket(PacketDecoded decodedPck) { }
    public void run() { }
    public void addOverlay() { }
    public void cleanUpAndDie() { }
}
