package com.britedor.baseapplet.utils;

import java.nio.ByteBuffer;

public class ByteArrayUtils {

    /**
     * Puts the value as an unsigned 64-bit little-endian integer at the buffer's position, as every
     * other integer on the wire, whatever order the buffer is set to: 1500 gives DC 05 00 00 00 00 00 00.
     */
    public static void writeLongToBufferAsUint64(ByteBuffer buffer, long value) {
        for (int i = 0; i < 8; i++) {
            buffer.put((byte) (value >>> (8 * i)));
        }
    }
}
