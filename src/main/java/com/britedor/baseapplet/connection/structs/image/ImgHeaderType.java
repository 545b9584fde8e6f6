/*
 * Holds the fixed 60-byte header that precedes an image block and converts it to and from bytes.
 * loadFromBytes and getBytes walk the same field order, with every int and the short in
 * little-endian byte order. Both hand the flag section to ExtraFlagsType, so its 8 bytes sit
 * between BgColor and HeaderCRC. calcCRC32 hashes the output of getBytes, so it reflects whatever
 * the fields hold at the time of the call.
 */
package com.britedor.baseapplet.connection.structs.image;

import com.britedor.baseapplet.connection.encryption.MyCRC32;

import java.nio.ByteBuffer;

public class ImgHeaderType {

    /**
     * Values for ImgFormat; loadFromBytes and getBytes copy the byte as is without checking it
     * against this list.
     */
    public static final byte FMT_RGB15 = 1;         
    public static final byte FMT_RGB12 = 2;         
    public static final byte FMT_RGB332 = 3;        
    public static final byte FMT_GRAY = 4;          
    public static final byte FMT_RGB15_RLE = 5;     
    public static final byte FMT_RGB332_RLE = 6;    
    public static final byte FMT_JPEG_80 = 7;       
    public static final byte FMT_JPEG_70 = 8;       
    public static final byte FMT_JPEG_60 = 9;       
    public static final byte FMT_JPEG_50 = 10;      
    public static final byte FMT_JPEG_40 = 11;      
    public static final byte FMT_JPEG_90 = 12;      
    public static final byte FMT_JPEG_GRAY = 13;    
    public static final byte FMT_JPEG_RGB332 = 14;  
    public static final byte FMT_JPEG_RGB12 = 15;   
    public static final byte FMT_RGB24 = 16;        
    public static final byte FMT_JPEG_RGB24 = 17;   
    public static final byte FMT_RGB24_LOSSY = 18;  
    public static final byte FMT_RGB24_LOSSY_444 =  19; 

    public static final int FMT_CACHED_BLOCK = 255;  
    
    public int SeqNumber = 0; 
    public int ScreenWidth = 0;
    public int ScreenHeight = 0;
    public int ImgWidth = 0;
    public int ImgHeight = 0;
    public int BlockX = 0;
    public int BlockY = 0;
    public int BlockWidth = 0;
    public int BlockHeight = 0;
    public int BlockSize = 0;
    public int BlockCRC = 0;
    public byte ImgFormat = 0;
    public boolean IsRawPixelData = false;
    public short BgColor = 0;
    public ExtraFlagsType ExtraFlags = new ExtraFlagsType();
    public int HeaderCRC = 0; 
    
    /**
     * Reads fields in wire order from the start of data. An array shorter than getSize, 60 bytes,
     * stops with a BufferUnderflowException after the earlier fields are already overwritten.
     * ExtraFlags is refilled in place rather than replaced.
     */
    public void loadFromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        SeqNumber = getInt(buffer);
        ScreenWidth = getInt(buffer);
        ScreenHeight = getInt(buffer);
        ImgWidth = getInt(buffer);
        ImgHeight = getInt(buffer);
        BlockX = getInt(buffer);
        BlockY = getInt(buffer);
        BlockWidth = getInt(buffer);
        BlockHeight = getInt(buffer);
        BlockSize = getInt(buffer);
        BlockCRC = getInt(buffer);
        ImgFormat = buffer.get();

        // Any nonzero byte counts as true; getBytes writes back 1, so a stored 2 does not
        // round-trip.
        IsRawPixelData = (buffer.get() == 0 ? false : true);

        BgColor = getShort(buffer);
        // ExtraFlags consumes its getSize bytes, so HeaderCRC is read where getBytes wrote it.
        ExtraFlags.loadFromBuffer(buffer);
        HeaderCRC = getInt(buffer);

    }

    /**
     * Shift 1byte value to get short
     */
    private short getShort(ByteBuffer buffer) {
        // Low byte first, then narrowed to short: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF give
        // -1.
        return (short) ((buffer.get() & 0xFF) +
            ((buffer.get() & 0xFF) << 8));
    }
    
    /**
     * Shift 1 bytes to get int value
     */
    private int getInt(ByteBuffer buffer) {
        // Little-endian: bytes 04 03 02 01 give 0x01020304, and a last byte of 0x80 or more yields
        // a negative int.
        return (buffer.get() & 0xFF) +
            ((buffer.get() & 0xFF) << 8) +
            ((buffer.get() & 0xFF) << 16) +
            ((buffer.get() & 0xFF) << 24);
    }
    
    /**
     * The hashed bytes include the current HeaderCRC field, so the result changes with whatever
     * HeaderCRC holds when this is called.
     */
    public int calcCRC32() {  
        MyCRC32 crcCalculator = new MyCRC32();
        return crcCalculator.doCRC32_Johnny(this.getBytes());
    }   
    
    public byte[] getBytes(){
        
        byte[] data = new byte[this.getSize()];;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        putInt(buffer, SeqNumber);  
        putInt(buffer, ScreenWidth);  
        putInt(buffer, ScreenHeight);  
        putInt(buffer, ImgWidth); 
        putInt(buffer, ImgHeight); 
        putInt(buffer, BlockX);
        putInt(buffer, BlockY);
        putInt(buffer, BlockWidth); 
        putInt(buffer, BlockHeight); 
        putInt(buffer, BlockSize); 
        putInt(buffer, BlockCRC);
        buffer.put(ImgFormat);  
        
        if (IsRawPixelData){
            buffer.put((byte)1);  
        }else{
            buffer.put((byte)0);  
        }
        
        putShort(buffer, BgColor);
        // Copies all 8 bytes from ExtraFlags, of which only the first 5 carry data and the rest
        // stay zero.
        buffer.put(ExtraFlags.getBytes(), 0, ExtraFlags.getSize());  
        putInt(buffer, HeaderCRC);  
                
        return data;
         
    }

    private void putShort(ByteBuffer buffer, short value) {   
        // Convert short to two bytes.
        byte[] x = ByteBuffer.allocate(2).putShort(value).array();  
        // Write to buffer in reverse order
        buffer.put(x[1]); 
        buffer.put(x[0]);  
    }
    
    /**
     * ByteBuffer gives the bytes big-endian and they are written last-first, so 0x01020304 goes
     * out as 04 03 02 01, matching getInt.
     */
    private void putInt(ByteBuffer buffer, int value) {   
        // Convert int to four bytes.
        byte[] x = ByteBuffer.allocate(4).putInt(value).array();  
        // Write to buffer in reverse order
        buffer.put(x[3]); 
        buffer.put(x[2]);
        buffer.put(x[1]);
        buffer.put(x[0]);  
    }
    
    public int getSize() {
        // Eleven ints, the format and raw-flag bytes, BgColor, ExtraFlags and HeaderCRC:
        // 44+1+1+2+8+4 = 60 bytes.
        return 11*4 + 1 + 1 + 2 + ExtraFlags.getSize() + 4;
    }
    
}
