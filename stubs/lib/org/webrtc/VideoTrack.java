// Stand-in for the WebRTC library's org.webrtc.VideoTrack, for this project's build and runs.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {

    private final String id;
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        this.id = id;
        this.source = source;
        source.tracks.add(this);
    }

    /**
     * A sink added twice gets every frame twice here; the library ignores the repeat and throws on
     * a null sink.
     */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    public void dispose() {
        source.tracks.remove(this);
        sinks.clear();
    }
}
