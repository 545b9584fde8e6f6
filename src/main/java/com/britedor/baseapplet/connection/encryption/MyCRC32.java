package com.britedor.baseapplet.connection.encryption;

import java.util.zip.CRC32;

/**
 * Plain CRC-32 (the zip/Ethernet polynomial), as used by the packet header, image, clipboard and
 * file transfer structs.
 */
public class MyCRC32 {

    /**
     * Returns the CRC-32 of the whole array as a signed int: "123456789" gives 0xCBF43926.
     */
    public int doCRC32_Johnny(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
