/*
 * Models the 72-byte extended packet header and converts it to and from little-endian bytes.
 * loadFromBytes reads the fields in the same order that getBytes writes them. getBytesCRC writes
 * only the first 40 bytes, stopping before the HMAC signature. calcCRC32 checksums those 40 bytes,
 * so it has to run after the other fields are final.
 */
package com.britedor.baseapplet.connection.structs;

import com.britedor.baseapplet.connection.encryption.MyCRC32;

import java.nio.ByteBuffer;

public class PacketHeaderEx {
    // Header is 72 bytes, including the HMAC signature
    public final int header_size = 72;

    public static final int PACKET_FLAG_EXTENDED_HEADER = 0x80000000;                  //Extended header packet flag

    //---------------------------------------------------------------------------
    //   HEADER CONTENT (72 Bytes Total)
    //---------------------------------------------------------------------------
    public int PacketType;                                                     //4 Bytes
    public int PacketLength;                                                   //4 Bytes
    public int UnCompressedLength;                                             //4 Bytes
    public int SequenceNumber;                                                 //4 Bytes
    public int Flags;                                                          //4 Bytes

    public byte[] RandomData;                                                  //16 Bytes
    public int HeaderCRC;                                                      //4 Bytes
    public byte[] HMACSHA256Sig;                                               //32 Bytes

    public PacketHeaderEx() {
        PacketType = 0;
        PacketLength = 0;
        UnCompressedLength = 0;
        SequenceNumber = 0;
        Flags = 0;

        HeaderCRC = 0;
        RandomData = new byte[16];
        HMACSHA256Sig = new byte[32];
    }

    public void calcCRC32() {
        HeaderCRC = 0;    //reset before calculating CRC
        // With HeaderCRC zeroed, bytes 36 to 39 of the checksummed block are zero, so recomputing
        // over a received header matches only if that field is zeroed first as well.
        HeaderCRC = (new MyCRC32()).doCRC32_Johnny(getBytesCRC());
    }
    
    /**
     * Needs at least 72 bytes from position 0; a shorter array throws BufferUnderflowException
     * midway, after some fields have already been overwritten.
     */
    public void loadFromBytes(byte[] headerBytes) {
        ByteBuffer bb = ByteBuffer.wrap(headerBytes);
        
        PacketType = getInt(bb);
        PacketLength = getInt(bb);
        UnCompressedLength = getInt(bb);
        SequenceNumber = getInt(bb);
        Flags = getInt(bb);
        
        bb.get(RandomData);
        
        HeaderCRC = getInt(bb);
        
        bb.get(HMACSHA256Sig);
    }
    
    // Reads a little-endian 32-bit integer
    private int getInt(ByteBuffer bb) {
        int v = 0;
        
        // The first byte read is the least significant: bytes 01 00 00 10 give 0x10000001. The
        // 0xFF mask stops sign extension, and a top byte of 0x80 or more makes the result
        // negative.
        v += (bb.get() & 0xFF);
        v += (bb.get() & 0xFF) << 8;
        v += (bb.get() & 0xFF) << 16;
        v += (bb.get() & 0xFF) << 24;
        
        return v;
    }
    
    public byte[] getBytes() {
        byte[] headerBytes = new byte[header_size];
        
        ByteBuffer bb = ByteBuffer.wrap(headerBytes);
        
        putInt(bb, PacketType);
        putInt(bb, PacketLength);
        putInt(bb, UnCompressedLength);
        putInt(bb, SequenceNumber);
        putInt(bb, Flags);
        // RandomData and HMACSHA256Sig must keep 16 and 32 bytes; a longer array overflows the
        // fixed buffer with BufferOverflowException, and a shorter one shifts the later fields.
        bb.put(RandomData, 0, RandomData.length);
        putInt(bb, HeaderCRC);
        bb.put(HMACSHA256Sig, 0, HMACSHA256Sig.length);
        
        return headerBytes;
    }

    // Header bytes without the HMAC signature, used for the CRC
    public byte[] getBytesCRC() {
        byte[] headerBytes = new byte[header_size-32];

        ByteBuffer bb = ByteBuffer.wrap(headerBytes);

        putInt(bb, PacketType);
        putInt(bb, PacketLength);
        putInt(bb, UnCompressedLength);
        putInt(bb, SequenceNumber);
        putInt(bb, Flags);
        bb.put(RandomData, 0, RandomData.length);
        putInt(bb, HeaderCRC);

        return headerBytes;
    }
    
    private void putInt(ByteBuffer bb, int v) {
        // ByteBuffer is big-endian by default, so tgt[0] is the top byte and writing tgt[3] first
        // reverses the order: 0x80000000 goes out as 00 00 00 80.
        byte[] tgt = ByteBuffer.allocate(4).putInt(v).array();

        bb.put(tgt[3]);     //written in little-endian order
        bb.put(tgt[2]);
        bb.put(tgt[1]);
        bb.put(tgt[0]);
    }
}
