package com.britedor.baseapplet.connection.structs.image;

import java.nio.ByteBuffer;

/**
 * Flag block nested inside ImgHeaderType. Its multi-byte field is little-endian on the wire.
 */
public class ExtraFlagsType {
    
    public int MouseShape = 0;
    public boolean RemoteClipBoardChanged = false;
    
    public void loadFromBuffer(ByteBuffer buffer){
        
        MouseShape = getInt(buffer);

        // Any nonzero flag byte reads as true, not only 1.
        if (buffer.get() == 0) {
            RemoteClipBoardChanged = false;
        } else {
            RemoteClipBoardChanged = true;
        }
        // skip the zero padding, so the block takes getSize bytes as getBytes writes them
        buffer.position(buffer.position() + getSize() - 5);
    }

    /**
     * Shift 1bytes to get int value
     */
    private int getInt(ByteBuffer buffer) {
        // Little-endian, first byte lowest: bytes 01 02 00 00 give 513. Masking with 0xFF stops
        // bytes above 0x7F from sign-extending.
        return (buffer.get() & 0xFF) + 
               ((buffer.get() & 0xFF) << 8) + 
               ((buffer.get() & 0xFF) << 16) + 
               ((buffer.get() & 0xFF) << 24);
    }
    
    public byte[] getBytes() {
                               
        byte[] data = new byte[this.getSize()];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        
        putInt(buffer, MouseShape);
        if (RemoteClipBoardChanged) {
            buffer.put((byte) 1);
        } else {
            buffer.put((byte) 0);
        }

        return data;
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


    public int getSize() {
        // Fixed at 8 bytes. getBytes fills the first five and leaves the rest zero.
        return 2*4;
    }

}
