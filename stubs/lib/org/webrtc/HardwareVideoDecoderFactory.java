// Stand-in for the WebRTC library's org.webrtc.HardwareVideoDecoderFactory, for this project's build and runs.
package org.webrtc;

public class HardwareVideoDecoderFactory {

    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {
    }

    /**
     * Only VP8 is offered; other codecs get null, as when the device has no decoder for them.
     */
    public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
        return "VP8".equalsIgnoreCase(codecInfo.name) ? new VideoDecoder() : null;
    }
}
