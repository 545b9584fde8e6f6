/*
 * Builds and parses a 16-byte image request made of width, height, four single bytes and a
 * trailing checksum, with ints in little-endian order. calcCRC32 fills ReqCRC from the first 12
 * bytes. It must run after the other fields are set and before getBytes, otherwise the checksum
 * that is sent is stale.
 */
package com.britedor.baseapplet.connection.structs.image;

import com.britedor.baseapplet.connection.encryption.MyCRC32;

import java.nio.ByteBuffer;

public class ImgRequestType {
    
    public int ImgWidth;
    public int ImgHeight;
    public byte ImgFormat;
    public byte ImgFormatPadding; 
    public byte ForceFullImage; 
    public byte ForceFullImagePadding; 
    public int ReqCRC;
    
    public ImgRequestType(){
        ImgWidth  = 0;      
        ImgHeight = 0;      
        ImgFormat = 0;      
        ImgFormatPadding = 0;
        ForceFullImage = 0;     
        ForceFullImagePadding = 0; 
        ReqCRC = 0;
    }

    /**
     * Expects at least 16 bytes; fewer raise a BufferUnderflowException. ReqCRC is read as sent
     * and not compared with a recomputed value here.
     */
    public ImgRequestType(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ImgWidth = getInt(buffer);
        ImgHeight = getInt(buffer);
        ImgFormat = buffer.get();
        ImgFormatPadding = buffer.get();
        ForceFullImage = buffer.get();
        ForceFullImagePadding = buffer.get();
        ReqCRC = getInt(buffer);
    }
    
    /**
     * Shift 1bytes to get int value
     */
    private int getInt(ByteBuffer buffer) {
        // Low byte first: bytes 10 00 00 00 read as 16.
        return (buffer.get() & 0xFF) + 
               ((buffer.get() & 0xFF) << 8) + 
               ((buffer.get() & 0xFF) << 16) +
               ((buffer.get() & 0xFF) << 24);
    }
    
    public void calcCRC32(){  
        
        // 12 bytes in the same layout getBytes produces, stopping before ReqCRC so the checksum
        // never covers itself.
        byte[] data = new byte[12];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        
        putInt(buffer, ImgWidth);
        putInt(buffer, ImgHeight);
        buffer.put(ImgFormat);
        buffer.put(ImgFormatPadding);
        buffer.put(ForceFullImage);
        buffer.put(ForceFullImagePadding);
        
        MyCRC32 crcCalculator = new MyCRC32();
        ReqCRC = 0;
        ReqCRC = crcCalculator.doCRC32_Johnny(data);

    }
    
    private void putInt(ByteBuffer buffer, int value) {   
        // Convert int to four bytes.
        byte[] x = ByteBuffer.allocate(4).putInt(value).array();  
        // Write to buffer in reverse order
        buffer.put(x[3]); 
        buffer.put(x[2]);
        buffer.put(x[1]);
        buffer.put(x[0]);  
    }
    
    public byte[] getBytes() {
        
        // 16 bytes: the 12 that calcCRC32 hashes, plus ReqCRC as the last four.
        byte[] data = new byte[16];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        
        putInt(buffer, ImgWidth);
        putInt(buffer, ImgHeight);
        buffer.put(ImgFormat);
        buffer.put(ImgFormatPadding);
        buffer.put(ForceFullImage);
        buffer.put(ForceFullImagePadding);
        putInt(buffer, ReqCRC);
        return data;
    }    
}
