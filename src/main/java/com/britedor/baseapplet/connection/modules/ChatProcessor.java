package com.britedor.baseapplet.connection.modules;

import android.graphics.drawable.Drawable;

import com.britedor.baseapplet.Chat;
import com.britedor.baseapplet.adapters.RvChatAdapter;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.baseapplet.utils.SimpleXML;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.utils.BALog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Handles the chat packets 96 to 106 by calling the Chat fragment on the UI thread, and sends the
 * user's messages and typing state. Chat texts travel as UTF-8; 103 and 105 carry SimpleXML tags.
 * The Chat fragment posts a notification itself while the session screen is not in front.
 */
public class ChatProcessor {
    private static final String TAG = "ChatProcessor";
    private final BAGWTCPCom conn;
    private final TCPWriter writer;
    public Drawable techIcon;

    public ChatProcessor(BAGWTCPCom conn, TCPWriter writer) {
        this.conn = conn;
        this.writer = writer;
    }

    public void RoutePacket(PacketDecoded decodedPck) {
        try {
            final String text = new String(decodedPck.content, StandardCharsets.UTF_8);
            final Chat chat = conn.applet.chat;
            switch (decodedPck.packetType) {
                case 96: // message
                    onUi(() -> chat.addPeerMsg(text));
                    break;
                case 97: // is typing
                    onUi(chat::peerIsTyping);
                    break;
                case 98: // is not typing
                    onUi(chat::peerIsNotTyping);
                    break;
                case 99: // peer nickname
                    onUi(() -> chat.setPeerNickname(text));
                    break;
                case 100: // peer icon url, fetched off the UI thread
                    new Thread(() -> loadTechIcon(text), "TechIcon").start();
                    break;
                case 101: // system info message
                    addMessage(text);
                    break;
                case 102: // hidden system info message
                    BALog.WriteToLog("[" + TAG + "] - RoutePacket - Hidden info: " + text);
                    break;
                case 103: // <message><type>..</type><text>..</text></message>
                    String xmlText = SimpleXML.Extract(text, "text");
                    if (xmlText != null)
                        addMessage(xmlText.trim());
                    break;
                case 104: // push url
                    Utils.browseURL(text.trim(), conn.applet);
                    break;
                case 105: // message ex: <nick>..</nick><msg>..</msg> from another technician
                    String nick = SimpleXML.Extract(text, "nick");
                    String msg = SimpleXML.Extract(text, "msg");
                    onUi(() -> chat.addPeerMsgOfTech(msg, nick));
                    break;
                case 106: // quick dashboard requested
                    conn.sendQuickDashboardInfo();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - RoutePacket - Type: " + decodedPck.packetType + " Exception: " + e.getLocalizedMessage());
        }
    }

    private void onUi(Runnable r) {
        conn.applet.runOnUiThread(() -> {
            try {
                r.run();
            } catch (Exception e) {
                BALog.WriteToLog("[" + TAG + "] - onUi - Exception: " + e.getLocalizedMessage());
            }
        });
    }

    private void loadTechIcon(String url) {
        try (InputStream in = new URL(url.trim()).openStream()) {
            techIcon = Drawable.createFromStream(in, "techIcon");
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - loadTechIcon - Exception: " + e.getLocalizedMessage());
        }
    }

    public void addMessage(String msg) {
        onUi(() -> conn.applet.chat.addMessage(msg, RvChatAdapter.TYPE_MESSAGE));
    }

    public void addMessage(String msg, int color) {
        onUi(() -> conn.applet.chat.addMessage(msg, RvChatAdapter.TYPE_COLORED_MESSAGE, color));
    }

    public void sendIsTyping() {
        writer.sendMessage(97, new byte[0]);
    }

    public void sendIsNotTyping() {
        writer.sendMessage(98, new byte[0]);
    }

    public void sendMessage(String msg) {
        writer.sendMessage(96, msg.getBytes(StandardCharsets.UTF_8));
    }
}
