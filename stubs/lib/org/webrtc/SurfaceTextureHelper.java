// Stand-in for the WebRTC library's org.webrtc.SurfaceTextureHelper, for this project's build and runs.
package org.webrtc;

/**
 * Names the thread camera frames would arrive on; the stand-in's capturer delivers on a thread of its own.
 */
public class SurfaceTextureHelper {

    final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }
}
