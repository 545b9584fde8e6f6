// Stand-in for the WebRTC library's org.webrtc.VideoSink, for this project's build and runs.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
