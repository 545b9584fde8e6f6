/*
 * Decodes incoming VP8 video packets with a hardware decoder from the WebRTC library. process()
 * queues serialized packets from any thread. run(), on its own thread, takes each packet, parses
 * it into a VideoPacket, wraps its payload as an EncodedImage and hands it to the decoder. Decoded
 * frames come back through onDecodedFrame() and go to the Callback; each decode status goes to the
 * DecodeCallback if one is set. The decoder is set up on the first packet and set up again
 * whenever the packet dimensions change.
 */
package sw.msp.videochat.threads;

import android.app.Activity;
import android.util.Log;

import com.britedor.utils.BALog;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.EglBase;
import org.webrtc.EncodedImage;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoFrame;

import sw.msp.videochat.utils.VideoPacket;

public class VideoFrameDecoder implements Runnable, VideoDecoder.Callback {

    private final Activity activity;
    private VideoDecoder decoder;
    /**
     * False until the first packet configures the decoder. After that, a size change releases the
     * decoder before configuring it again.
     */
    private boolean decoderInitialized;
    private final EglBase eglBase;
    private DecodeCallback onVideoDecodeError;
    private Callback onVideoFrameDecoded;
    private final LinkedBlockingQueue<Object> packets;

    /**
     * Size of the last packet. Both start at 0, so a first packet with a nonzero size always
     * triggers configuration.
     */
    public int lastWidth;
    public int lastHeight;
    /**
     * Set by stop() or by a failed initDecoder(). If it is set before run() starts, the loop does
     * not run at all.
     */
    public volatile boolean die;

    public interface DecodeCallback {
        void onVideoDecodeError(VideoCodecStatus status);
    }

    public interface Callback {
        void onVideoFrameDecoded(VideoFrame videoFrame);
    }

    public VideoFrameDecoder (EglBase eglBase, Activity activity) {
        this.eglBase = eglBase;
        this.activity = activity;
        this.packets = new LinkedBlockingQueue<>();
        initDecoder();
    }

    @Override
    public void run() {
        BALog.WriteToLog("[VideoFrameDecoder] run");
        try {
            // Same polling scheme as the audio decoder. This thread is the only consumer, so
            // take() returns immediately. A packet that fails to decode is passed over.
            while (!die) {
                if (packets.isEmpty()) {
                    Thread.sleep(1);
                } else {
                    byte[] data = (byte[]) packets.take();
                    try {
                        decode(data);
                    } catch (Exception e) {
                        BALog.WriteToLog("[VideoFrameDecoder] decode - Exception: "+e.getLocalizedMessage());
                    }
                }
            }
            // Released on this thread after the loop, so it is never released in the middle of a
            // decode.
            decoder.release();
        } catch (Exception e) {
            BALog.WriteToLog("[VideoFrameDecoder] run - Exception: "+e.getLocalizedMessage());
        }
    }

    public void process(byte[] data) {
        try {
            packets.put(data);
        } catch (Exception e) {
            BALog.WriteToLog("[VideoFrameDecoder] process - Exception: "+e.getLocalizedMessage());
        }
    }

    private void initDecoder() {
        BALog.WriteToLog("[VideoFrameDecoder] initDecoder");
        try {
            // Asks for a VP8 decoder with no extra codec parameters; a null result is handled
            // below.
            VideoCodecInfo info = new VideoCodecInfo("VP8", new HashMap());
            this.decoder = new HardwareVideoDecoderFactory(this.eglBase.getEglBaseContext()).createDecoder(info);

            if (decoder == null) {
                die = true;
                return;
            }
            else {
                // The PeerConnectionFactory is initialized only after a decoder has been created.
                PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions
                                                        .builder(activity)
                                                        .setEnableInternalTracer(true)
                                                        .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                                                        .createInitializationOptions();
                PeerConnectionFactory.initialize(initializationOptions);
            }
        } catch (Exception e) {
            BALog.WriteToLog("[VideoFrameDecoder] initDecoder - Failed to create VideoDecoder:"+e.getLocalizedMessage());
            die = true;
        }
    }

    private void decode(byte[] data) {
        VideoPacket frame = VideoPacket.parse(data);

        // The capture time is the local decode time, not a timestamp carried in the packet.
        long captureTimeNs = System.nanoTime();

        int encodedWidth = frame.width;
        int encodedHeight = frame.height;
        int qp = frame.qp;

        // Only type 3, a key frame, is marked complete; type 4 delta frames are not.
        boolean isCompleteFrame = frame.frameType == 3;

        EncodedImage encodedImage = EncodedImage.builder()
            .setBuffer(ByteBuffer.wrap(frame.encodedBytes), new Runnable() {
                @Override
                public void run() {
                    Log.e("RUNABLE", "RUNNABLE");
                }
            })
            .setEncodedWidth(encodedWidth)
            .setEncodedHeight(encodedHeight)
            .setCaptureTimeNs(captureTimeNs)
            .setFrameType(determineFrameType(frame.frameType))
            .setRotation(0)
            .setQp(qp)
            .setCompleteFrame(isCompleteFrame)
            .createEncodedImage();

        // Example: a 640×480 stream that switches to 1280×720 calls initDecode() again with the
        // new size before that packet is decoded.
        if (encodedImage.encodedWidth != this.lastWidth || encodedImage.encodedHeight != this.lastHeight) {
            this.lastWidth = encodedImage.encodedWidth;
            this.lastHeight = encodedImage.encodedHeight;
            // The first argument is the number of decoder cores, here 1.
            VideoDecoder.Settings decoderSettings = new VideoDecoder.Settings(1, lastWidth, lastHeight);
            if (this.decoderInitialized) {
                BALog.WriteToLog("[VideoFrameDecoder] decode - Release & re-init decoder:"+lastWidth+"x"+lastHeight);
                this.decoder.release();
                this.decoder.initDecode(decoderSettings, this);
            } else {
                BALog.WriteToLog("[VideoFrameDecoder] decode - Init decoder:"+lastWidth+"x"+lastHeight);
                this.decoder.initDecode(decoderSettings, this);
                this.decoderInitialized = true;
            }
        }

        // Decoded output arrives through onDecodedFrame(), since this instance is the callback
        // passed to initDecode().
        VideoCodecStatus codecStatus = this.decoder.decode(encodedImage, new VideoDecoder.DecodeInfo(true, 0));

        // Every status is forwarded, OK included, and the listener decides which ones count as
        // errors.
        if (this.onVideoDecodeError != null) {
            this.onVideoDecodeError.onVideoDecodeError(codecStatus);
        }
    }

    @Override
    public void onDecodedFrame(VideoFrame videoFrame, Integer decodeTimeMs, Integer qp) {
        // The frame is passed straight on in the state the decoder delivered it.
        onVideoFrameDecoded.onVideoFrameDecoded(videoFrame);
    }

    /**
     * Maps the frame type that VideoFrameEncoder writes: 3 is a key frame and 4 a delta frame. Any
     * other value is logged and treated as a key frame.
     */
    private EncodedImage.FrameType determineFrameType (int frameType) {
        switch (frameType) {
            case 3:
                return EncodedImage.FrameType.VideoFrameKey;
            case 4:
                return EncodedImage.FrameType.VideoFrameDelta;
            default:
                BALog.WriteToLog("[VideoFrameDecoder] determineFrameType - Invalid state");
                return EncodedImage.FrameType.VideoFrameKey;
        }
    }

    public void stop() {
        BALog.WriteToLog("[VideoFrameDecoder] stop");
        die = true;
    }

    public void setOnVideoFrameDecoded(Callback onVideoFrameDecoded) {
        this.onVideoFrameDecoded = onVideoFrameDecoded;
    }

    public void setOnVideoFrameError(DecodeCallback onVideoDecodeError) {
        this.onVideoDecodeError = onVideoDecodeError;
    }
}
