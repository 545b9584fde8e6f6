package com.britedor.baseapplet.connection.threads;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.Packet;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketDecoderNew;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.utils.BALog;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Reads the packets of the session and hands each to BAGWTCPCom or to its module's processor
 * (processors exist from CLIENT_READY on; packets for a missing one are dropped). A closed or
 * refused stream goes to BAGWTCPCom.socketClosed, which reconnects unless the session is over.
 */
public class TCPReader implements Runnable {
    private final static String TAG = "TCPReader";

    private final BufferedInputStream in;
    private final PacketDecoderNew decoder;
    private final BAGWTCPCom conn;
    private volatile boolean die;

    public TCPReader(BufferedInputStream in, PacketDecoderNew decoder, BAGWTCPCom conn, TCPWriter writer) {
        this.in = in;
        this.decoder = decoder;
        this.conn = conn;
    }

    @Override
    public void run() {
        BALog.WriteToLog("[" + TAG + "] - run");
        while (!die) {
            PacketDecoded packet;
            try {
                packet = decoder.decode(in);
            } catch (IOException e) {
                if (!die) {
                    BALog.WriteToLog("[" + TAG + "] - run - Connection lost: " + e.getLocalizedMessage());
                    conn.tryReconnect = true;
                    conn.socketClosed();
                }
                return;
            }
            try {
                routePacket(packet);
            } catch (Exception e) {
                BALog.WriteToLog("[" + TAG + "] - run - Type: " + packet.packetType + " Exception: " + e.getLocalizedMessage());
            }
        }
    }

    private void routePacket(PacketDecoded packet) {
        int type = packet.packetType;
        switch (type) {
            case PacketTypes.PACKET_AUTH_HELLO: conn.processHELLOPacket(packet); return;
            case PacketTypes.PACKET_AUTH_STAGE1: conn.processStage1Response(packet); return;
            case PacketTypes.PACKET_AUTH_STAGE2: conn.processStage2Response(packet); return;
            case PacketTypes.PACKET_SESSION_START: conn.processStartSession(packet); return;
            case PacketTypes.PACKET_CLIENT_READY: conn.processReady(packet); return;
            case PacketTypes.PACKET_KEEPALIVE: conn.processKeepAlive(packet); return;
            case PacketTypes.PACKET_LOGOUT:
                BALog.WriteToLog("[" + TAG + "] - routePacket - Session ended by the technician");
                conn.sessionEndedByTech = true;
                conn.endSessionConfirm();
                conn.socketClosed();
                return;
        }
        if (type >= 96 && type <= 106) {
            if (conn.chatProcessor != null) conn.chatProcessor.RoutePacket(packet);
        } else if (type == 1 || type == 2 || type == 3 || type == 9 || (type >= 80 && type <= 91) || (type >= 112 && type <= 114)
                || type == PacketTypes.PCK_SERVICE_MODE || type == PacketTypes.PCK_IMAGE_FLOW_CONTROL) {
            if (conn.remoteDesktopProcessor != null) conn.remoteDesktopProcessor.RoutePacket(packet);
        } else if ((type >= 4 && type <= 7) || (type >= 16 && type <= 18) || (type >= 32 && type <= 34)
                || type == PacketTypes.PCKT_RESUME_FTP || type == PacketTypes.PCKT_SUSPEND_FTP) {
            if (conn.ftpProcessor != null) conn.ftpProcessor.RoutePacket(packet);
        } else if (type >= 128 && type <= 130) {
            if (conn.laserPointerProcessor != null) conn.laserPointerProcessor.RoutePacket(packet);
        } else if (type >= 144 && type <= 150) {
            if (conn.systemInfoProcessor != null) conn.systemInfoProcessor.RoutePacket(packet);
        } else if (type >= 272 && type <= 276) {
            if (conn.commandLineProcessor != null) conn.commandLineProcessor.RoutePacket(packet);
        } else if (type >= 288 && type <= 291) {
            if (conn.voipProcessor != null) conn.voipProcessor.RoutePacket(packet);
        } else if ((type >= 384 && type <= 401) || type == PacketTypes.PCK_VIDEO_CHAT_SET_BITRATE) {
            if (conn.videoChatProcessor != null) {
                Packet videoPacket = new Packet();
                videoPacket.packetType = type;
                videoPacket.packetMsg = packet.content;
                conn.videoChatProcessor.routePacket(videoPacket);
            }
        } else {
            BALog.WriteToLog("[" + TAG + "] - routePacket - Unknown type: " + type);
        }
    }

    public void CleanUpAndDie() {
        BALog.WriteToLog("[" + TAG + "] - CleanUpAndDie");
        die = true;
    }
}
