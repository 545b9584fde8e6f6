/*
 * Turns incoming chat packets into calls on the Chat fragment and sends the user's own messages
 * and typing state. RoutePacket decodes each payload as UTF-8 first and then dispatches by packet
 * type. UI calls go through onUi, which runs them on the applet's UI thread and logs any exception
 * they throw there. The technician's icon is downloaded on its own thread into techIcon, and
 * failures while routing are logged and the packet is dropped.
 */
package com.britedor.baseapplet.connection.modules;

import android.graphics.drawable.Drawable;

import com.britedor.baseapplet.Chat;
import com.britedor.baseapplet.adapters.RvChatAdapter;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketTypes;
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
    /**
     * Set by loadTechIcon from its download thread; it is null until an icon loads and stays
     * unchanged when a download throws.
     */
    public Drawable techIcon;

    public ChatProcessor(BAGWTCPCom conn, TCPWriter writer) {
        this.conn = conn;
        this.writer = writer;
    }

    public void RoutePacket(PacketDecoded decodedPck) {
        try {
            // Decoded for every type, even those that carry no text.
            final String text = new String(decodedPck.content, StandardCharsets.UTF_8);
            // Read once when the packet arrives, and the lambdas below use this copy.
            final Chat chat = conn.applet.chat;
            switch (decodedPck.packetType) {
                case PacketTypes.PCK_CHAT_MESSAGE:
                    onUi(() -> chat.addPeerMsg(text));
                    break;
                case PacketTypes.PCK_CHAT_IS_TYPING:
                    onUi(chat::peerIsTyping);
                    break;
                case PacketTypes.PCK_CHAT_IS_NOT_TYPING:
                    onUi(chat::peerIsNotTyping);
                    break;
                case PacketTypes.PCK_CHAT_PEER_NICKNAME:
                    onUi(() -> chat.setPeerNickname(text));
                    break;
                case PacketTypes.PCK_CHAT_PEER_ICONURL: // fetched off the UI thread
                    new Thread(() -> loadTechIcon(text), "TechIcon").start();
                    break;
                case PacketTypes.PCK_CHAT_SYS_INFO_MESSAGE:
                    addMessage(text);
                    break;
                case PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE:
                    BALog.WriteToLog("[" + TAG + "] - RoutePacket - Hidden info: " + text);
                    break;
                case PacketTypes.PCK_CHAT_SYS_XML_INFO_MESSAGE: // <message><type>..</type><text>..</text></message>
                    // Only the text element is shown, so a message without one is dropped.
                    String xmlText = SimpleXML.Extract(text, "text");
                    if (xmlText != null)
                        addMessage(xmlText.trim());
                    break;
                case PacketTypes.PCK_CHAT_PUSH_URL:
                    // Runs on the receiving thread rather than through onUi, unlike the chat
                    // calls.
                    Utils.browseURL(text.trim(), conn.applet);
                    break;
                case PacketTypes.PCK_CHAT_MESSAGE_EX: // <nick>..</nick><msg>..</msg> from another technician
                    String nick = SimpleXML.Extract(text, "nick");
                    String msg = SimpleXML.Extract(text, "msg");
                    // Either tag may be missing, in which case the Chat fragment gets null for it.
                    onUi(() -> chat.addPeerMsgOfTech(msg, nick));
                    break;
                case PacketTypes.PCK_CHAT_SYS_INFO_MESSAGE_QUICKDASH: // quick dashboard requested
                    // Answered by sending the quick dashboard info instead of showing anything.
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
        // Exceptions inside r are caught here, because on the UI thread they would escape
        // RoutePacket's try.
        conn.applet.runOnUiThread(() -> {
            try {
                r.run();
            } catch (Exception e) {
                BALog.WriteToLog("[" + TAG + "] - onUi - Exception: " + e.getLocalizedMessage());
            }
        });
    }

    private void loadTechIcon(String url) {
        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream in = new URL(url.trim()).openStream()) {
            techIcon = Drawable.createFromStream(in, "techIcon");
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - loadTechIcon - Exception: " + e.getLocalizedMessage());
        }
    }

    public void addMessage(String msg) {
        // A plain system message, while the overload below shows a colored message with the given
        // color.
        onUi(() -> conn.applet.chat.addMessage(msg, RvChatAdapter.TYPE_MESSAGE));
    }

    public void addMessage(String msg, int color) {
        onUi(() -> conn.applet.chat.addMessage(msg, RvChatAdapter.TYPE_COLORED_MESSAGE, color));
    }

    public void sendIsTyping() {
        // Typing state packets carry no payload.
        writer.sendMessage(PacketTypes.PCK_CHAT_IS_TYPING, new byte[0]);
    }

    public void sendIsNotTyping() {
        writer.sendMessage(PacketTypes.PCK_CHAT_IS_NOT_TYPING, new byte[0]);
    }

    public void sendMessage(String msg) {
        // Sent as UTF-8, matching how RoutePacket decodes incoming text.
        writer.sendMessage(PacketTypes.PCK_CHAT_MESSAGE, msg.getBytes(StandardCharsets.UTF_8));
    }
}
