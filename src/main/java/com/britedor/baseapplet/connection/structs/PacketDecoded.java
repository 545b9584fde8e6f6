/*
 * The type and plain content of one frame that PacketDecoderNew has read.
 */
package com.britedor.baseapplet.connection.structs;

public class PacketDecoded {
    public int packetType;
    public byte[] content;
}
