// Stand-in for the WebRTC library's org.webrtc.VideoCodecStatus, for this project's build and runs.
package org.webrtc;

public enum VideoCodecStatus {
    OK, NO_OUTPUT, ERR_PARAMETER, UNINITIALIZED
}
