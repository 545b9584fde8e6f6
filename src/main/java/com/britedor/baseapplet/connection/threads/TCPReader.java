/*
 * run loops on one thread: it reads a frame through the shared decoder, then routes it by type,
 * until die is set or a read fails. A failed read ends the thread and reports a lost connection
 * unless the thread was already told to stop. A handler that throws costs only that packet. die is
 * checked only between frames, so stopping takes effect once the current read returns or fails.
 */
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
    /**
     * Set from another thread by CleanUpAndDie; volatile so the loop sees the change without
     * locking.
     */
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
                // Each call advances the decoder's expected sequence number, so all frames of this
                // direction must be read through this one decoder, in order.
                packet = decoder.decode(in);
            } catch (IOException e) {
                // When die is already set, a failing read is part of shutting down, and the thread
                // ends without asking for a reconnect.
                if (!die) {
                    BALog.WriteToLog("[" + TAG + "] - run - Connection lost: " + e.getLocalizedMessage());
                    // Any refused frame is handled like the end of the stream: bad CRC, wrong
                    // sequence, bad HMAC and bad compression all end the connection.
                    conn.tryReconnect = true;
                    conn.socketClosed();
                }
                return;
            }
            // A handler failure is logged with the packet type, and the loop goes on with the next
            // frame, so one bad packet does not drop the connection.
            try {
                routePacket(packet);
            } catch (Exception e) {
                BALog.WriteToLog("[" + TAG + "] - run - Type: " + packet.packetType + " Exception: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Session packets are matched first and go straight to BAGWTCPCom; the rest are sorted by
     * inclusive type ranges, so routing depends on the numbering in PacketTypes, and a new type
     * inside a range goes to that range's module.
     */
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
                // The flag is set first, so it is already in place when endSessionConfirm and
                // socketClosed run.
                conn.sessionEndedByTech = true;
                conn.endSessionConfirm();
                conn.socketClosed();
                return;
        }
        // A null processor means that module is not set up yet; its packets are then dropped
        // without a log line.
        if (type >= PacketTypes.PCK_CHAT_MESSAGE && type <= PacketTypes.PCK_CHAT_SYS_INFO_MESSAGE_QUICKDASH) {
            if (conn.chatProcessor != null) conn.chatProcessor.RoutePacket(packet);
        } else if (type == PacketTypes.PCKT_IMAGE || type == PacketTypes.PCKT_CONTROL || type == PacketTypes.PCKT_SET_CLIPBOARD || type == PacketTypes.PCKT_GET_CLIPBOARD
                || (type >= PacketTypes.PCK_GET_IMAGE_INFO && type <= PacketTypes.PCK_WTS_SESSION_CHANGED) || (type >= PacketTypes.PCK_MOUSE_FEEDBACK_ON && type <= PacketTypes.PCK_MOUSE_FEEDBACK_OFF)
                || type == PacketTypes.PCK_SERVICE_MODE || type == PacketTypes.PCK_IMAGE_FLOW_CONTROL) {
            if (conn.remoteDesktopProcessor != null) conn.remoteDesktopProcessor.RoutePacket(packet);
        } else if ((type >= PacketTypes.PCKT_LIST_DRIVES && type <= PacketTypes.PCKT_FILE_SYS_CMDS) || (type >= PacketTypes.PCKT_FILE_UPLOAD_REQ && type <= PacketTypes.PCKT_FILE_UPLOAD_END)
                || (type >= PacketTypes.PCKT_FILE_DOWNLOAD_REQ && type <= PacketTypes.PCKT_FILE_DOWNLOAD_END)
                || type == PacketTypes.PCKT_RESUME_FTP || type == PacketTypes.PCKT_SUSPEND_FTP) {
            if (conn.ftpProcessor != null) conn.ftpProcessor.RoutePacket(packet);
        } else if (type >= PacketTypes.PCK_LASER_POINTER_ON && type <= PacketTypes.PCK_LASER_POINTER_OFF) {
            if (conn.laserPointerProcessor != null) conn.laserPointerProcessor.RoutePacket(packet);
        } else if (type >= PacketTypes.PCK_REQ_SYS_INFO && type <= PacketTypes.PCK_SYS_INFO_CMD_RESPONSE) {
            if (conn.systemInfoProcessor != null) conn.systemInfoProcessor.RoutePacket(packet);
        } else if (type >= PacketTypes.PCK_RMT_SYS_SHELL_OPEN && type <= PacketTypes.PCK_RMT_SYS_SHELL_QUERY) {
            if (conn.commandLineProcessor != null) conn.commandLineProcessor.RoutePacket(packet);
        } else if (type >= PacketTypes.PCK_VOIP_CALL_OPEN && type <= PacketTypes.PCK_VOIP_CALL_ERROR) {
            if (conn.voipProcessor != null) conn.voipProcessor.RoutePacket(packet);
        } else if ((type >= PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA && type <= PacketTypes.PCK_VIDEO_CHAT_BLANK_SCREEN) || type == PacketTypes.PCK_VIDEO_CHAT_SET_BITRATE) {
            // Video chat takes the older Packet type, so the content array is passed on as the
            // same reference in packetMsg, not copied.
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

    /**
     * Only raises the flag: it neither closes the stream nor interrupts the thread, so run ends
     * after the read in progress returns or fails.
     */
    public void CleanUpAndDie() {
        BALog.WriteToLog("[" + TAG + "] - CleanUpAndDie");
        die = true;
    }
}
