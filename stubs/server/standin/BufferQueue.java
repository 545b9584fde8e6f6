// Stand-in for the device's buffer queue between a Surface and the ImageReader that consumes it (not
// part of the app): Robolectric's readers hand out images without pixels. The device's producers
// here (ScreenMirror, Cameras) post whole pictures to a reader's Surface; the reader keeps the
// newest (as many as its maxImages), tells its listener, and gives them out as Images of its size
// and format: RGBA_8888 (one plane) or YUV_420_888 (Y, U and V planes, the chroma ones at half
// size, BT.601 full range as cameras give it). Registered for every Robolectric run in
// src/test/resources/robolectric.properties.
package standin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ImageReader.class)
public class BufferQueue {
    private static final Map<Surface, BufferQueue> readers = new ConcurrentHashMap<>();

    /** A producer's picture of the reader's size: ARGB, row by row. */
    public interface Producer {
        int[] picture(int width, int height);
    }

    @RealObject private ImageReader reader;
    private Surface surface;
    private final Deque<Image> queued = new ArrayDeque<>();
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    @Implementation
    protected synchronized Surface getSurface() {
        if (surface == null) {
            surface = new Surface();
            readers.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image latest = queued.pollLast();
        queued.clear();
        return latest;
    }

    @Implementation
    protected synchronized void close() {
        readers.remove(surface);
        queued.clear();
        listener = null;
    }

    /** Queues the producer's picture for the reader behind this surface; false once there is none (closed). */
    public static boolean post(Surface surface, Producer producer) {
        BufferQueue queue = surface == null ? null : readers.get(surface);
        if (queue == null) return false;
        ImageReader reader = queue.reader;
        Image image = new Picture(reader.getImageFormat(), reader.getWidth(), reader.getHeight(), producer.picture(reader.getWidth(), reader.getHeight()));
        ImageReader.OnImageAvailableListener listener;
        Handler handler;
        synchronized (queue) {
            if (queue.queued.size() >= reader.getMaxImages()) queue.queued.pollFirst();
            queue.queued.addLast(image);
            listener = queue.listener;
            handler = queue.handler;
        }
        if (listener != null) handler.post(() -> listener.onImageAvailable(reader));
        return true;
    }

    /** An image whose planes hold ARGB pixels in the reader's format. */
    private static class Picture extends Image {
        private final int format, width, height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        Picture(int format, int width, int height, int[] argb) {
            this.format = format;
            this.width = width;
            this.height = height;
            if (format == ImageFormat.YUV_420_888) {
                int chromaWidth = (width + 1) / 2;
                ByteBuffer y = ByteBuffer.allocate(width * height), u = ByteBuffer.allocate(chromaWidth * ((height + 1) / 2)), v = ByteBuffer.allocate(u.capacity());
                for (int i = 0; i < argb.length; i++) {
                    int r = argb[i] >> 16 & 0xFF, g = argb[i] >> 8 & 0xFF, b = argb[i] & 0xFF;
                    y.put(i, (byte) ((77 * r + 150 * g + 29 * b) >> 8));
                    if (i / width % 2 == 0 && i % width % 2 == 0) {
                        int at = i / width / 2 * chromaWidth + i % width / 2;
                        u.put(at, (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128));
                        v.put(at, (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128));
                    }
                }
                planes = new Plane[] {plane(y, width, 1), plane(u, chromaWidth, 1), plane(v, chromaWidth, 1)};
            } else {
                ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
                for (int c : argb) rgba.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
                planes = new Plane[] {plane(rgba.rewind(), width * 4, 4)};
            }
        }

        private static Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return pixelStride; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
