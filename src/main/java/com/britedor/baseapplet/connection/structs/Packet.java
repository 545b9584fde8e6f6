/*
 * A packet type with its raw message bytes, the form video chat takes.
 */
package com.britedor.baseapplet.connection.structs;

public class Packet {
    public int packetType;
    public byte[] packetMsg;
}
