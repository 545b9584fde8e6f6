/*
 * Packs one video frame's metadata and encoded bytes into a single array with an 18-byte
 * little-endian header, and parses such arrays back into a packet. toByteArray writes the fields
 * in the same fixed order that parse reads them, so the two must change together.
 */
package sw.msp.videochat.utils;

import java.nio.ByteBuffer;

public class VideoPacket {

    private static final int INFO_SIZE_LEN = 18;

    /** 
     * Here are the following field in this packet:
     * 0 -> 17 (18 bytes) = information about the video frame, type of frame, etc...
     * 18 -> n = encoded data
     */
    public final int frameType, width, height, completeFrame, qp, length;
    public final byte[] encodedBytes;

    public VideoPacket(int frameType, int width, int height, int completeFrame, int qp, int length, byte[] encodedBytes) {
        this.frameType = frameType;
        this.width = width;
        this.height = height;
        this.completeFrame = completeFrame;
        this.qp = qp;
        this.length = length;
        this.encodedBytes = encodedBytes;
    }

    /**
     * Builds the value from four bytes starting at begin, lowest byte first, so a stored value of
     * 2^31 or more comes back as a negative int. The array must hold bytes up to begin + 3.
     */
    public static int readIntAsUint32(byte[] bytes, int begin){
        return (bytes[begin] & 0xFF) | ((bytes[begin + 1] & 0xFF) << 8) | ((bytes[begin + 2] & 0xFF) << 16) | ((bytes[begin + 3] & 0xFF) << 24);
    }
    /**
     * Only the low 32 bits are written, and the buffer needs four bytes remaining.
     */
    public static void writeIntToBufferAsUint32(ByteBuffer buffer, int toWrite){
        // little-endian
        buffer.put((byte)toWrite);
        buffer.put((byte)(toWrite >>> 8));
        buffer.put((byte)(toWrite >>> 16));
        buffer.put((byte)(toWrite >>> 24));
    }

    public byte[] toByteArray() {
        // The buffer is sized from length, not from encodedBytes.length. A longer array makes put
        // throw BufferOverflowException, and a shorter one leaves zero bytes at the end.
        ByteBuffer buffer = ByteBuffer.allocate(INFO_SIZE_LEN + this.length);
        // Only the low eight bits of frameType, and later of completeFrame, are stored.
        buffer.put((byte)this.frameType); // 1
        writeIntToBufferAsUint32(buffer, this.width); // 1 + 4
        writeIntToBufferAsUint32(buffer, this.height); // 1 + 4 + 4
        buffer.put((byte)this.completeFrame); // 1 + 4 + 4 + 1
        writeIntToBufferAsUint32(buffer, this.qp); // 1 + 4 + 4 + 1 + 4
        writeIntToBufferAsUint32(buffer, this.length); // 1 + 4 + 4 + 1 + 4 + 4
        buffer.put(this.encodedBytes);
        return buffer.array();
    }

    public static VideoPacket parse(byte[] data) {
        // The test is strictly greater, so an 18-byte header with no payload yields null.
        if(data.length > INFO_SIZE_LEN) {
            int b = 0;
            int frameType = data[b++];
            int width = readIntAsUint32(data, b);
            b += 4;
            int height = readIntAsUint32(data, b);
            b += 4;
            int completeFrame = data[b++];
            int qp = readIntAsUint32(data, b);
            b += 4;
            int length = readIntAsUint32(data, b);
            b += 4;
            // The declared length must cover exactly the bytes left after the header. For example,
            // a length of 100 needs a 118-byte array, and any other size returns null.
            if(b + length == data.length) {
                byte[] encodedBytes = new byte[length];
                System.arraycopy(data, b, encodedBytes, 0, length);
                return new VideoPacket(frameType, width, height, completeFrame, qp, length, encodedBytes);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
