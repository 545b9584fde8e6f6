// Stand-in for the WebRTC library's org.webrtc.GlRectDrawer, for this project's build and runs.
package org.webrtc;

public class GlRectDrawer {

    /**
     * Draws the planes into the current EglBase's back buffer at the viewport's size, taking the
     * nearest source sample for each target one.
     */
    void drawYuv(VideoFrame.I420Buffer frame, int width, int height) {
        EglBase target = EglBase.current();
        if (target == null) {
            throw new IllegalStateException("No EglBase is current on this thread");
        }
        VideoFrame.I420Buffer out = new VideoFrame.I420Buffer(width, height);
        scale(frame.dataY, frame.width, frame.height, out.dataY, width, height);
        scale(frame.dataU, (frame.width + 1) / 2, (frame.height + 1) / 2, out.dataU, (width + 1) / 2, (height + 1) / 2);
        scale(frame.dataV, (frame.width + 1) / 2, (frame.height + 1) / 2, out.dataV, (width + 1) / 2, (height + 1) / 2);
        target.backBuffer = out;
    }

    private static void scale(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = (int) ((long) y * srcHeight / dstHeight) * srcWidth;
            for (int x = 0; x < dstWidth; x++) {
                dst[y * dstWidth + x] = src[srcRow + (int) ((long) x * srcWidth / dstWidth)];
            }
        }
    }
}
