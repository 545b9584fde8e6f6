// Stand-in for the WebRTC library's org.webrtc.VideoFrameDrawer, for this project's build and runs.
package org.webrtc;

import android.graphics.Matrix;

public class VideoFrameDrawer {

    /**
     * The viewport's size is the size drawn; its offset and the extra matrix play no part.
     */
    public void drawFrame(VideoFrame frame, GlRectDrawer drawer, Matrix additionalRenderMatrix,
                          int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        drawer.drawYuv(frame.getBuffer(), viewportWidth, viewportHeight);
    }
}
