// Stand-in for the WebRTC library's org.webrtc.EncodedImage, for this project's build and runs.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Unlike the library's EncodedImage, which is reference counted and runs the release callback on
 * its last release(), this stub has no retain() or release(); the callback runs only when the stub
 * VideoDecoder's decode() calls it.
 */
public class EncodedImage {

    public enum FrameType {
        VideoFrameKey, VideoFrameDelta
    }

    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeNs;
    public final FrameType frameType;
    public final int rotation;
    public final Integer qp;
    public final boolean completeFrame;
    /** Run once the buffer is no longer needed. */
    final Runnable releaseCallback;

    private EncodedImage(Builder builder) {
        buffer = builder.buffer;
        releaseCallback = builder.releaseCallback;
        encodedWidth = builder.encodedWidth;
        encodedHeight = builder.encodedHeight;
        captureTimeNs = builder.captureTimeNs;
        frameType = builder.frameType;
        rotation = builder.rotation;
        qp = builder.qp;
        completeFrame = builder.completeFrame;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ByteBuffer buffer;
        private Runnable releaseCallback;
        private int encodedWidth;
        private int encodedHeight;
        private long captureTimeNs;
        private FrameType frameType;
        private int rotation;
        private Integer qp;
        private boolean completeFrame;

        public Builder setBuffer(ByteBuffer buffer, Runnable releaseCallback) {
            this.buffer = buffer;
            this.releaseCallback = releaseCallback;
            return this;
        }

        public Builder setEncodedWidth(int encodedWidth) {
            this.encodedWidth = encodedWidth;
            return this;
        }

        public Builder setEncodedHeight(int encodedHeight) {
            this.encodedHeight = encodedHeight;
            return this;
        }

        public Builder setCaptureTimeNs(long captureTimeNs) {
            this.captureTimeNs = captureTimeNs;
            return this;
        }

        public Builder setFrameType(FrameType frameType) {
            this.frameType = frameType;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setQp(Integer qp) {
            this.qp = qp;
            return this;
        }

        public Builder setCompleteFrame(boolean completeFrame) {
            this.completeFrame = completeFrame;
            return this;
        }

        public EncodedImage createEncodedImage() {
            return new EncodedImage(this);
        }
    }
}
