package com.britedor.baseapplet.connection.modules;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.threads.TCPWriter;

public class CommandLineProcessor {
    public CommandLineProcessor(BAGWTCPCom conn, TCPWriter writer) { }
    public void RoutePacket(PacketDecoded decodedPck) { }
}
