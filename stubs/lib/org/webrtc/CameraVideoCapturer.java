// Stand-in for the WebRTC library's org.webrtc.CameraVideoCapturer, for this project's build and runs.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

/**
 * There is no camera here: between startCapture() and stopCapture() a capture thread hands the
 * CapturerObserver that initialize() is given a plain picture at the asked size and frame rate,
 * one solid colour per camera (the back one red, the front one blue), so a switch shows.
 */
public class CameraVideoCapturer {

    public interface CameraEventsHandler {
        void onCameraOpening(String cameraName);
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    /** Each camera's colour as Y, U and V: the back one red, the front one blue. */
    private static final byte[] BACK_YUV = {76, 85, (byte) 255}, FRONT_YUV = {29, (byte) 255, 107};

    private volatile String deviceName;
    private final CameraEventsHandler eventsHandler;
    private VideoSource.CapturerObserver capturerObserver;
    private Thread capture;
    private volatile boolean capturing;
    private volatile int width, height, framerate;

    CameraVideoCapturer(String deviceName, CameraEventsHandler eventsHandler) {
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, VideoSource.CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(deviceName);
        }
        capturing = true;
        capture = new Thread(this::capture, "Camera capture");
        capture.setDaemon(true);
        capture.start();
    }

    private void capture() {
        VideoFrame.I420Buffer picture = null;
        byte[] yuv = null;
        try {
            while (capturing) {
                byte[] colour = Camera2Enumerator.FRONT.equals(deviceName) ? FRONT_YUV : BACK_YUV;
                if (picture == null || picture.width != width || picture.height != height || yuv != colour) {
                    yuv = colour;
                    picture = new VideoFrame.I420Buffer(width, height);
                    Arrays.fill(picture.dataY, yuv[0]);
                    Arrays.fill(picture.dataU, yuv[1]);
                    Arrays.fill(picture.dataV, yuv[2]);
                }
                capturerObserver.onFrameCaptured(new VideoFrame(picture, 0));
                Thread.sleep(1000 / framerate);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    /** Returns once the capture thread has delivered its last frame. */
    public void stopCapture() {
        capturing = false;
        if (capture != null) {
            try {
                capture.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            capture = null;
        }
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
