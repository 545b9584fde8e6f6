/*
 * Holds a clipboard transfer header as four fields and converts it to and from a 16-byte
 * little-endian layout. getBytes writes the type, size, CRC and encrypted flag in that order, and
 * loadFromBytes reads them back in the same order. calcCRC32 sets the CRC from the data, so it has
 * to run before getBytes for the header to carry that value.
 */
package com.britedor.baseapplet.connection.structs;

import com.britedor.baseapplet.connection.encryption.MyCRC32;

import java.nio.ByteBuffer;

public class ClipboardHeaderType {
    public int ClipType;
    public int ClipSize;
    public int ClipCRC;
    public boolean Encrypted;
    /**
     * Four 4-byte fields, which is the size of both getBytes output and loadFromBytes input.
     */
    public final int header_size = 16;

    public ClipboardHeaderType(){
        ClipType = 0;
        ClipSize = 0;
        ClipCRC  = 0;
        Encrypted = false;
    }
    public byte[] getBytes(){
        byte[] buff = new byte[header_size];

        ByteBuffer tmp = ByteBuffer.wrap(buff);
        putInt(tmp, ClipType);
        putInt(tmp, ClipSize);
        putInt(tmp, ClipCRC);
        if(Encrypted){
            // The flag is sent as a full 4-byte int of 1 or 0.
            putInt(tmp, 1);
        }
        else{
            putInt(tmp, 0);
        }
        return buff;
    }
    private void putInt(ByteBuffer bBuff, int l){
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(l);
        byte[] buff = b.array();
        bBuff.put(buff[3]);
        bBuff.put(buff[2]);
        bBuff.put(buff[1]);
        bBuff.put(buff[0]);
    }

    /**
     * Needs at least 16 bytes, or it throws BufferUnderflowException. Any nonzero fourth int sets
     * Encrypted.
     */
    public void loadFromBytes(byte[] buff){
        ByteBuffer bBuff = ByteBuffer.wrap(buff);
        ClipType = getInt(bBuff);
        ClipSize = getInt(bBuff);
        ClipCRC = getInt(bBuff);
        Encrypted = (getInt(bBuff)!=0);
    }

    /**
     * Assembles four bytes low-first, matching putInt: 10 00 00 00 gives 16.
     */
    private int getInt(ByteBuffer bBuff){
        int res = 0;
        res+= (255 & bBuff.get());
        res+= ( (255 & bBuff.get())<<8 );
        res+= ( (255 & bBuff.get())<<16 );
        res+= ((255 & bBuff.get())<<24);

        return res;
    }

    /**
     * Replaces any previous CRC with MyCRC32's doCRC32_Johnny over the whole data array.
     */
    public void calcCRC32(byte[] data){
        ClipCRC = 0;
        ClipCRC = new MyCRC32().doCRC32_Johnny(data);
    }
}
