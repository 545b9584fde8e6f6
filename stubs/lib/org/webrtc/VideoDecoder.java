// Stand-in for the WebRTC library's org.webrtc.VideoDecoder, for this project's build and runs.
package org.webrtc;

/**
 * Decodes the stand-in's plain frames (VideoFrame.I420Buffer's byte form, no VP8 bitstream).
 * As with a real decoder, after initDecode() the first frame must be a key frame.
 */
public class VideoDecoder {

    public interface Callback {
        void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp);
    }

    public static class Settings {
        public final int numberOfCores;
        public final int width;
        public final int height;

        public Settings(int numberOfCores, int width, int height) {
            this.numberOfCores = numberOfCores;
            this.width = width;
            this.height = height;
        }
    }

    public static class DecodeInfo {
        public final boolean isMissingFrames;
        public final long renderTimeMs;

        public DecodeInfo(boolean isMissingFrames, long renderTimeMs) {
            this.isMissingFrames = isMissingFrames;
            this.renderTimeMs = renderTimeMs;
        }
    }

    private Callback callback;
    private boolean keyFrameRequired;

    public VideoCodecStatus initDecode(Settings settings, Callback callback) {
        this.callback = callback;
        keyFrameRequired = true;
        return VideoCodecStatus.OK;
    }

    public VideoCodecStatus release() {
        callback = null;
        return VideoCodecStatus.OK;
    }

    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        if (callback == null) {
            return VideoCodecStatus.UNINITIALIZED;
        }
        if (keyFrameRequired && frame.frameType != EncodedImage.FrameType.VideoFrameKey) {
            return VideoCodecStatus.NO_OUTPUT;
        }
        VideoFrame.I420Buffer buffer = VideoFrame.I420Buffer.fromBytes(frame.buffer);
        if (frame.releaseCallback != null) {
            frame.releaseCallback.run();
        }
        if (buffer == null) {
            return VideoCodecStatus.ERR_PARAMETER;
        }
        keyFrameRequired = false;
        // decodeTimeMs is always null in this stub, where the library's hardware decoder reports
        // how long decoding took.
        callback.onDecodedFrame(new VideoFrame(buffer, frame.rotation), null, frame.qp);
        return VideoCodecStatus.OK;
    }
}
