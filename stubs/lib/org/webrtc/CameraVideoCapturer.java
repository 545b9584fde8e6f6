// Stand-in for the WebRTC library's org.webrtc.CameraVideoCapturer, for this project's build and runs.
package org.webrtc;

import android.content.Context;

/**
 * There is no camera here: capturing delivers nothing by itself. Frames reach the VideoSource
 * through its CapturerObserver, which initialize() is given.
 */
public class CameraVideoCapturer {

    public interface CameraEventsHandler {
        void onCameraOpening(String cameraName);
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    private String deviceName;
    private final CameraEventsHandler eventsHandler;
    private VideoSource.CapturerObserver capturerObserver;
    private boolean capturing;
    private int width, height, framerate;

    CameraVideoCapturer(String deviceName, CameraEventsHandler eventsHandler) {
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, VideoSource.CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        capturing = true;
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(deviceName);
        }
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        deviceName = Camera2Enumerator.FRONT.equals(deviceName) ? Camera2Enumerator.BACK : Camera2Enumerator.FRONT;
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(Camera2Enumerator.FRONT.equals(deviceName));
        }
    }

    public void dispose() {
        stopCapture();
        capturerObserver = null;
    }
}
