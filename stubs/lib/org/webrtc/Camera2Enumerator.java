// Stand-in for the WebRTC library's org.webrtc.Camera2Enumerator, for this project's build and runs.
package org.webrtc;

import android.content.Context;

/**
 * Two cameras, as on most phones: "0" faces back, "1" faces front.
 */
public class Camera2Enumerator {

    static final String BACK = "0";
    static final String FRONT = "1";

    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(deviceName, eventsHandler);
    }
}
