// Stand-in for the WebRTC library's org.webrtc.VideoSource, for this project's build and runs.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Frames given to its capturer observer go to the sinks of every track made from it.
 */
public class VideoSource {

    public interface CapturerObserver {
        void onFrameCaptured(VideoFrame frame);
    }

    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    private final CapturerObserver capturerObserver = frame -> {
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        tracks.clear();
    }
}
