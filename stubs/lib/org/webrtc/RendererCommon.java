// Stand-in for the WebRTC library's org.webrtc.RendererCommon, for this project's build and runs.
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }
}
