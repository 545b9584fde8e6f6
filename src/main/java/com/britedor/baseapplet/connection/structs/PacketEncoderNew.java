package com.britedor.baseapplet.connection.structs;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Makes the frames TCPWriter sends (layout in PacketCipher).
 */
public class PacketEncoderNew extends PacketCipher {
    /** Image bytes sent, and acknowledged by the viewer: the remote desktop's flow control keeps them. */
    public long bytesSentRemoteDesktop;
    public long bytesReceivedByViewerRemoteDesktop;

    private final SecureRandom random = new SecureRandom();
    private final BufferTools bufferTools = new BufferTools();

    /** One frame; frames must reach the wire in the order they were made. */
    public synchronized byte[] encode(int type, byte[] data) {
        PacketHeaderEx header = new PacketHeaderEx();
        header.PacketType = type;
        header.SequenceNumber = ++sequenceNumber;
        header.Flags = PacketHeaderEx.PACKET_FLAG_EXTENDED_HEADER;
        header.UnCompressedLength = data.length;
        byte[] payload = bufferTools.compress(data);
        if (payload.length < data.length) {
            header.Flags |= PacketTypes.PACKET_FLAGS_COMPRESSED;
        } else {
            payload = data;
        }
        random.nextBytes(header.RandomData);
        payload = crypt(header, payload, true);
        header.PacketLength = payload.length;
        header.calcCRC32();
        header.HMACSHA256Sig = signature(header, payload);
        return ByteBuffer.allocate(header.header_size + payload.length).put(header.getBytes()).put(payload).array();
    }
}
