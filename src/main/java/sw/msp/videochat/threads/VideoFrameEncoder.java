/*
 * Encodes video frames into VP8 packets with a MediaCodec surface encoder. onFrame(), as a
 * VideoSink, retains each incoming frame and queues it. run(), on its own thread, takes each frame
 * and draws it with OpenGL into the codec's input surface. It then drains any finished output and
 * passes it to the Callback, serialized as a VideoPacket. The encoder and its EGL context are
 * created on this thread from the first frame's size and created again when the width changes.
 * stop() sets die; run() then stops the encoder and releases it and the EGL context.
 */
package sw.msp.videochat.threads;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.britedor.utils.BALog;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;

import sw.msp.videochat.utils.VideoPacket;

public class VideoFrameEncoder implements VideoSink, Runnable {

    private static final int MESSAGE_ENCODE_PACKET = 1;
    private static final int RELEASE_TIMEOUT = 2000;
    public static final int VIDEO_FRAME_RATE = 30;

    private volatile boolean die;
    private GlRectDrawer drawer;
    private MediaCodec encoder;
    private boolean encoderStarted;
    private EglBase eglBase;
    private VideoFrameDrawer frameDrawer;
    /**
     * Context of the EglBase given to the constructor. Each new encoder's EGL context shares it,
     * so incoming frame textures can be drawn there.
     */
    private final EglBase.Context sharedContext;
    private Callback onVideoFrameEncoded;

    private final LinkedBlockingQueue<VideoFrame> frames;

    /**
     * Reused for every dequeued output buffer. sendVideoFrameToListener() reads the offset, size
     * and flags that the last dequeue stored in it.
     */
    private final MediaCodec.BufferInfo bufferInfo;

    /**
     * -1 means there is no encoder yet. Width and height are both set from the first frame's
     * rotated size.
     */
    public volatile int outputWidth = -1;
    private volatile int outputHeight = -1;

    /**
     * Presentation time of the first output buffer whose time is nonzero; it is subtracted from
     * later times. 0 means not yet set.
     */
    private long videoFrameStart;


    public VideoFrameEncoder (EglBase eglBase, Activity activity) {
        sharedContext = eglBase.getEglBaseContext();
        bufferInfo = new MediaCodec.BufferInfo();
        frames = new LinkedBlockingQueue<>();
    }

    @Override
    public void run() {
        BALog.WriteToLog("[VideoFrameEncoder] run");
        try {
            while (!die) {
                if (frames.isEmpty()) {
                    Thread.sleep(1);
                } else {
                    VideoFrame videoFrame = frames.take();
                    drawFrame(videoFrame);
                    videoFrame.release();
                }
            }

            encoder.stop();
        } catch (Exception e) {
            BALog.WriteToLog("[VideoFrameEncoder] run - Exception: "+e.getLocalizedMessage());
        } finally {
            // Runs also when the loop or stop() throws, so the codec and the EGL context are
            // released either way.
            if (encoder != null) {
                encoder.release();
            }
            if (eglBase != null) {
                eglBase.release();
            }
        }
    }

    private void initEncoder() {
        BALog.WriteToLog("[VideoFrameEncoder] initEncoder");
        BALog.WriteToLog("[VideoFrameEncoder] initEncoder - outputWidth: "+outputWidth);
        BALog.WriteToLog("[VideoFrameEncoder] initEncoder - outputHeight: "+outputHeight);

        // VP8 at the output size, fed through an input surface rather than through byte buffers.
        MediaFormat format = MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", this.outputWidth, this.outputHeight);

        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 200 kbit/s at 30 fps with a key frame every 10 seconds. max-input-size is one byte per
        // pixel, e.g. 307200 for 640×480.
        format.setInteger("bitrate", 200000);
        format.setInteger("frame-rate", VIDEO_FRAME_RATE);
        format.setInteger("max-input-size", this.outputWidth * this.outputHeight);
        format.setInteger("i-frame-interval", 10);

        try {
            this.encoder = MediaCodec.createEncoderByType("video/x-vnd.on2.vp8");
            this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // CONFIG_RECORDABLE is needed for an EGL surface that feeds a MediaCodec input
            // surface.
            this.eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE);
            // createInputSurface() must come after configure() and before start(), which
            // drainEncoder() calls on the first frame.
            Surface surface = this.encoder.createInputSurface();

            this.eglBase.createSurface(surface);
            // Makes the context current on the run thread, which does all later drawing and buffer
            // swapping.
            this.eglBase.makeCurrent();

            this.drawer = new GlRectDrawer();
        } catch (Exception e) {
            BALog.WriteToLog("[VideoFrameEncoder] initEncoder - Exception: "+e.getLocalizedMessage());
            die = true;
        }
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        try {
            // The caller releases its reference when this returns; the run thread releases this one.
            videoFrame.retain();
            this.frames.put(videoFrame);
        }catch (Exception e) {
            BALog.WriteToLog("[VideoFrameEncoder] onFrame - Exception: "+e.getLocalizedMessage());
            die=true;
        }
    }

    /**
     * The encoder is created on the first frame and recreated only when the rotated width changes,
     * after the previous codec and EGL context are released. A change in height alone keeps the
     * current encoder.
     */
    private void drawFrame(VideoFrame videoFrame) {
        // Created once and kept across encoder rebuilds.
        if (this.frameDrawer == null) {
            this.frameDrawer = new VideoFrameDrawer();
        }

        if (this.outputWidth == -1 || this.outputWidth != videoFrame.getRotatedWidth()) {
            // Order matters: the old codec is stopped and released, and its EGL context released,
            // before new ones are made for the new size.
            if (this.encoder != null) {
                this.encoder.stop();
                this.encoder.release();
                this.eglBase.release();
                this.encoder = null;
                this.eglBase = null;
            }
            this.outputWidth = videoFrame.getRotatedWidth();
            this.outputHeight = videoFrame.getRotatedHeight();
            // Makes drainEncoder() start the new codec on its next call.
            encoderStarted = false;
            initEncoder();
        }

        // Draws the frame to fill the output size, e.g. 0,0 to 640×480. The codec surface receives
        // the image only at swapBuffers() below, so drainEncoder() collects output from frames
        // submitted earlier.
        this.frameDrawer.drawFrame(videoFrame, this.drawer, null, 0, 0, this.outputWidth, this.outputHeight);
        drainEncoder();
        this.eglBase.swapBuffers();
    }

    private void drainEncoder() {
        // On the first frame after the codec is created, the codec is only started, so that call
        // collects no output.
        if (!this.encoderStarted) {
            this.encoder.start();
            this.encoderStarted = true;
            return;
        }
        while (!die) {
            try {
                // Without a listener the output is left in the codec instead of being dequeued.
                if (this.onVideoFrameEncoded == null) {
                    return;
                }

                // Waits up to 10000 µs (10 ms) for each buffer.
                int index = encoder.dequeueOutputBuffer(bufferInfo, 10000);

                // No output ready ends this drain. Other negative codes, such as a format change,
                // are skipped and the loop asks again.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (index < 0) {
                    continue;
                }

                ByteBuffer data = encoder.getOutputBuffer(index);
                if (data == null) {
                    BALog.WriteToLog("[VideoFrameEncoder] drainEncoder - Failed to get access to the buffer by id: "+index);
                    break;
                }
                else {
                    // The key-frame flag decides the packet type, 3 or 4.
                    boolean isKeyFrame = (this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

                    sendVideoFrameToListener(data, isKeyFrame);

                    boolean eosReceived = (this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                    // End of stream stops the run loop as well as this drain.
                    if (eosReceived) {
                        die = true;
                    }

                    // The buffer goes back to the codec only after the listener has been called,
                    // because the packet is copied out of it first.
                    this.encoder.releaseOutputBuffer(index, false);
                    if (eosReceived) {
                        break;
                    }
                }

            } catch (Exception e) {
                BALog.WriteToLog("[VideoFrameEncoder] drainEncoder - Exception: "+e.getLocalizedMessage());
                // Any failure marks the encoder dead, which ends both this loop and run().
                die = true;
            }
        }
    }

    private void sendVideoFrameToListener(ByteBuffer data, boolean isKeyFrame) {
        // Restrict the buffer to the encoded data reported by the codec
        data.position(this.bufferInfo.offset);
        data.limit(this.bufferInfo.offset + this.bufferInfo.size);

        // Example: if the first nonzero time is 5000000 µs, a later buffer at 5033333 µs is stored
        // as 33333 µs.
        if (this.videoFrameStart == 0L && this.bufferInfo.presentationTimeUs != 0L) {
            this.videoFrameStart = this.bufferInfo.presentationTimeUs;
        }

        this.bufferInfo.presentationTimeUs = this.bufferInfo.presentationTimeUs - this.videoFrameStart;

        // The packet carries the current output size, so the decoding side can set up again when
        // the size changes.
        VideoPacket videoPacket = createVideoPacket(data, this.bufferInfo.size, this.outputWidth, this.outputHeight, isKeyFrame);

        this.onVideoFrameEncoded.onVideoFrameEncoded(videoPacket.toByteArray(), isKeyFrame);
    }

    private VideoPacket createVideoPacket (ByteBuffer data, int dataLength, int width, int height, boolean isKeyFrame) {
        byte[] nalData = new byte[dataLength];
        // Copies from the buffer position, which was set to the codec's offset, so the array no
        // longer depends on the codec buffer once that buffer is released.
        data.get(nalData, 0, dataLength);

        VideoPacket videoPacket = null;

        int frameType;
        // Both branches build the same packet apart from frameType. 3 and 4 are the values
        // VideoFrameDecoder maps back to key and delta frames.
        if (isKeyFrame) {
            frameType = 3;
            videoPacket = new VideoPacket(frameType, width, height, 1, 0, dataLength, nalData);
        }
        else {
            frameType = 4;
            videoPacket = new VideoPacket(frameType, width, height, 1, 0, dataLength, nalData);
        }

        return videoPacket;
    }

    /**
     * Only sets the flag; the run thread does the teardown.
     */
    public void stop() {
        BALog.WriteToLog("[VideoFrameEncoder] stop");
        die = true;
    }

    public void setOnVideoFrameEncoded(Callback onVideoFrameEncoded) {
        this.onVideoFrameEncoded = onVideoFrameEncoded;
    }

    public interface Callback {
        void onVideoFrameEncoded(byte[] encodedData, boolean isKeyFrame);
    }
}
