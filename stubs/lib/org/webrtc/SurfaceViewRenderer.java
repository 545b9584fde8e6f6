// Stand-in for the WebRTC library's org.webrtc.SurfaceViewRenderer, for this project's build and runs.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Between init() and release() it keeps the last frame it was given and draws it on its view,
 * scaled to fit (SCALE_ASPECT_FIT), its I420 planes shown as BT.601 full-range colours.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private boolean initialized;
    private RendererCommon.RendererEvents rendererEvents;
    private VideoFrame lastFrame;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
    }

    /**
     * The flag is only stored: onDraw never flips the picture, unlike the library's renderer,
     * which mirrors it horizontally.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        frame.retain();
        if (lastFrame != null) {
            lastFrame.release();
        } else if (rendererEvents != null) {
            rendererEvents.onFirstFrameRendered();
        }
        lastFrame = frame;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The frame's rotation plays no part here, unlike the library, which draws the picture
        // rotated.
        VideoFrame.I420Buffer picture = lastFrame != null ? lastFrame.getBuffer() : null;
        if (picture == null) {
            return;
        }
        int[] argb = new int[picture.width * picture.height];
        int chromaWidth = (picture.width + 1) / 2;
        for (int i = 0; i < argb.length; i++) {
            int y = picture.dataY[i] & 0xFF;
            int uv = i / picture.width / 2 * chromaWidth + i % picture.width / 2;
            int u = (picture.dataU[uv] & 0xFF) - 128, v = (picture.dataV[uv] & 0xFF) - 128;
            argb[i] = 0xFF000000 | clamp(y + (91881 * v >> 16)) << 16 | clamp(y - (22554 * u + 46802 * v >> 16)) << 8 | clamp(y + (116130 * u >> 16));
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, picture.width, picture.height, Bitmap.Config.ARGB_8888);
        float scale = Math.min(getWidth() / (float) picture.width, getHeight() / (float) picture.height);
        canvas.translate((getWidth() - picture.width * scale) / 2, (getHeight() - picture.height * scale) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public synchronized VideoFrame getLastFrame() {
        return lastFrame;
    }

    public synchronized void release() {
        initialized = false;
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }
}
