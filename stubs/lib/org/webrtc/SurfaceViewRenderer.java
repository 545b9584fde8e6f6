// Stand-in for the WebRTC library's org.webrtc.SurfaceViewRenderer, for this project's build and runs.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Shows nothing: between init() and release() it keeps the last frame it was given.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private boolean initialized;
    private RendererCommon.RendererEvents rendererEvents;
    private VideoFrame lastFrame;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
    }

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
