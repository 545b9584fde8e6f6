// Stand-in for the WebRTC library's org.webrtc.DefaultVideoEncoderFactory, for this project's build and runs.
package org.webrtc;

/**
 * Only handed to the PeerConnectionFactory builder: the app encodes video itself (VideoFrameEncoder).
 */
public class DefaultVideoEncoderFactory {

    private final EglBase.Context sharedContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.sharedContext = sharedContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
