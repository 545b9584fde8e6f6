package com.britedor.baseapplet.connection.modules;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.utils.BALog;

/**
 * Handles the remote system shell packets 272 to 276. The app announces SYSTEM_SHELL_BLOCKED in
 * its initial info, so no shell is ever opened: an open request or a query is answered with that
 * same tag.
 */
public class CommandLineProcessor {
    private static final String TAG = "CommandLineProcessor";
    private static final String SHELL_BLOCKED = "<" + "SYSTEM_SHELL_BLOCKED" + ">" + "TRUE" + "</" + "SYSTEM_SHELL_BLOCKED" + ">";
    private final TCPWriter writer;

    public CommandLineProcessor(BAGWTCPCom conn, TCPWriter writer) {
        this.writer = writer;
    }

    public void RoutePacket(PacketDecoded decodedPck) {
        BALog.WriteToLog("[" + TAG + "] - RoutePacket - Type: " + decodedPck.packetType);
        switch (decodedPck.packetType) {
            case PacketTypes.PCK_RMT_SYS_SHELL_OPEN:
                writer.sendMessage(PacketTypes.PCK_RMT_SYS_SHELL_OPEN_ERROR, SHELL_BLOCKED.getBytes());
                break;
            case PacketTypes.PCK_RMT_SYS_SHELL_QUERY:
                writer.sendMessage(PacketTypes.PCK_RMT_SYS_SHELL_QUERY, SHELL_BLOCKED.getBytes());
                break;
            default: // data or close for a shell that was never opened
                break;
        }
    }
}
