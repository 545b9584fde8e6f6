package sw.msp.videochat.threads;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = VideoFrameCodecTest.InputSurfaceCodec.class)
public class VideoFrameCodecTest {

    /** Robolectric's MediaCodec has no input surface: this one queues what is drawn on it as codec input. */
    @Implements(MediaCodec.class)
    public static class InputSurfaceCodec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(false));
            EglBase.surfaceConsumers.put(surface, bytes -> {
                int index = codec.dequeueInputBuffer(-1);
                codec.getInputBuffer(index).put(bytes);
                codec.queueInputBuffer(index, 0, bytes.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            });
            return surface;
        }
    }

    @Test
    public void frameGivenToTheEncoderComesOutOfTheDecoderWithItsPixels() throws Exception {
        EglBase eglBase = EglBase.create();
        VideoFrameEncoder encoder = new VideoFrameEncoder(eglBase, null);
        VideoFrameDecoder decoder = new VideoFrameDecoder(eglBase, null);
        BlockingQueue<VideoFrame> decoded = new LinkedBlockingQueue<>();
        decoder.setOnVideoFrameDecoded(decoded::add);
        encoder.setOnVideoFrameEncoded((data, isKeyFrame) -> decoder.process(data));
        new Thread(encoder).start();
        new Thread(decoder).start();

        VideoFrame.I420Buffer sent = new VideoFrame.I420Buffer(6, 4);
        Random random = new Random(1);
        random.nextBytes(sent.dataY);
        random.nextBytes(sent.dataU);
        random.nextBytes(sent.dataV);
        // a frame's codec output is collected when the next frame is drawn
        encoder.onFrame(new VideoFrame(sent, 0));
        encoder.onFrame(new VideoFrame(sent, 0));
        VideoFrame.I420Buffer received = decoded.poll(5, TimeUnit.SECONDS).getBuffer();
        encoder.stop();
        decoder.stop();

        assertArrayEquals(sent.dataY, received.dataY);
        assertArrayEquals(sent.dataU, received.dataU);
        assertArrayEquals(sent.dataV, received.dataV);
    }
}
