// Stand-in for the WebRTC library's org.webrtc.VideoFrame, for this project's build and runs.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A picture in I420 planes. It is reference counted: the last release() lets go of the buffer.
 */
public class VideoFrame {

    /**
     * Tightly packed I420 planes: Y is width x height, U and V are half that, rounded up.
     */
    public static final class I420Buffer {
        public final int width, height;
        public final byte[] dataY, dataU, dataV;

        public I420Buffer(int width, int height) {
            this.width = width;
            this.height = height;
            this.dataY = new byte[width * height];
            this.dataU = new byte[((width + 1) / 2) * ((height + 1) / 2)];
            this.dataV = new byte[dataU.length];
        }

        /**
         * The plain form the stand-in's surfaces and decoder carry: width and height (4-byte
         * big-endian ints), then the Y, U and V planes.
         */
        byte[] toBytes() {
            return ByteBuffer.allocate(8 + dataY.length + 2 * dataU.length)
                    .putInt(width).putInt(height).put(dataY).put(dataU).put(dataV).array();
        }

        /**
         * Reads toBytes()'s form from the buffer's position; null when the sizes don't match.
         */
        static I420Buffer fromBytes(ByteBuffer bytes) {
            ByteBuffer in = bytes.duplicate();
            if (in.remaining() < 8) {
                return null;
            }
            int width = in.getInt();
            int height = in.getInt();
            if (width <= 0 || height <= 0 || (long) width * height > in.remaining()) {
                return null;
            }
            I420Buffer buffer = new I420Buffer(width, height);
            if (in.remaining() != buffer.dataY.length + 2 * buffer.dataU.length) {
                return null;
            }
            in.get(buffer.dataY).get(buffer.dataU).get(buffer.dataV);
            return buffer;
        }
    }

    private I420Buffer buffer;
    private final int rotation;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public VideoFrame(I420Buffer buffer, int rotation) {
        this.buffer = buffer;
        this.rotation = rotation;
    }

    public I420Buffer getBuffer() {
        return buffer;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.width : buffer.height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.height : buffer.width;
    }

    public void retain() {
        refCount.incrementAndGet();
    }

    public void release() {
        if (refCount.decrementAndGet() == 0) {
            buffer = null;
        }
    }
}
