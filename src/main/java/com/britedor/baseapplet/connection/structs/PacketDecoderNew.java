package com.britedor.baseapplet.connection.structs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Reads the frames PacketEncoderNew makes (layout in PacketCipher).
 */
public class PacketDecoderNew extends PacketCipher {
    private final BufferTools bufferTools = new BufferTools();

    /**
     * Reads one frame. IOException at the end of the stream and for a frame it refuses: bad CRC,
     * out of sequence, bad HMAC, payload that does not decompress.
     */
    public PacketDecoded decode(InputStream in) throws IOException {
        DataInputStream input = new DataInputStream(in);
        PacketHeaderEx header = new PacketHeaderEx();
        byte[] headerBytes = new byte[header.header_size];
        input.readFully(headerBytes);
        header.loadFromBytes(headerBytes);
        int crc = header.HeaderCRC;
        header.calcCRC32();
        if (crc != header.HeaderCRC || header.SequenceNumber != sequenceNumber + 1 || header.PacketLength < 0) {
            throw new IOException("Packet header refused");
        }
        sequenceNumber++;

        byte[] payload = new byte[header.PacketLength];
        input.readFully(payload);
        if (!MessageDigest.isEqual(signature(header, payload), header.HMACSHA256Sig)) {
            throw new IOException("Packet HMAC refused");
        }
        byte[] data = crypt(header, payload, false);
        if (data != null && (header.Flags & PacketTypes.PACKET_FLAGS_COMPRESSED) != 0) {
            data = bufferTools.decompress(data, header.UnCompressedLength);
        }
        if (data == null) {
            throw new IOException("Packet payload refused");
        }

        PacketDecoded packet = new PacketDecoded();
        packet.packetType = header.PacketType;
        packet.content = data;
        return packet;
    }
}
