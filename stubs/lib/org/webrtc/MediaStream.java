// Stand-in for the WebRTC library's org.webrtc.MediaStream, for this project's build and runs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    private final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
