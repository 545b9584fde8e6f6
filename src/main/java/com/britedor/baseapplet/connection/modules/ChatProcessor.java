package com.britedor.baseapplet.connection.modules;

import android.graphics.drawable.Drawable;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.threads.TCPWriter;

public class ChatProcessor {
    public Drawable techIcon;

    public ChatProcessor(BAGWTCPCom conn, TCPWriter writer) { }
    public void RoutePacket(PacketDecoded decodedPck) { }
    public void addMessage(String msg) { }
    public void addMessage(String msg, int type) { }
    public void sendIsTyping() { }
    public void sendIsNotTyping() { }
    public void sendMessage(String msg) { }
}
