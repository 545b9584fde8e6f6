/*
 * Full-screen video call screen, shown as a fragment of the applet. onResume either starts a new
 * call or restarts the media helper after the floating window had taken it over. The shared call
 * state (started, muted, camera facing) lives on the gateway connection's videoChatProcessor, not
 * here, so it survives each VideoChatHelper being replaced. Encoded audio and video frames from
 * the helper are handed to that processor. Collapse stops the helper and hands the call to the
 * overlay window, while hang-up tears the call down and leaves a line in the text chat.
 */
package com.britedor.baseapplet.videochat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCodecStatus;

import sw.msp.videochat.VideoChatHelper;
import sw.msp.videochat.threads.AudioFrameEncoder;
import sw.msp.videochat.threads.VideoFrameDecoder;
import sw.msp.videochat.threads.VideoFrameEncoder;

public class VideoChat extends Fragment {

    /**
     * Null until startVideoCall runs, and replaced with a fresh instance each time the call is
     * restarted in this fragment.
     */
    public VideoChatHelper videoChatHelper;

    private Applet applet;
    private ProgressBar localProgressBar;
    private SurfaceViewRenderer localSurfaceView;
    private SurfaceViewRenderer remoteSurfaceView;
    private FloatingActionButton fabCollapse;
    private FloatingActionButton fabStretch;
    private FloatingActionButton fabSwitchCamera;
    private FloatingActionButton fabMute;
    private FloatingActionButton fabCancelCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_chat, container, false);

        localSurfaceView = view.findViewById(R.id.localSurfaceView);
        remoteSurfaceView = view.findViewById(R.id.remoteSurfaceView);
        remoteSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        fabCollapse = view.findViewById(R.id.fabCollapse);
        fabStretch = view.findViewById(R.id.fabStretch);
        fabSwitchCamera = view.findViewById(R.id.fabSwitchCamera);
        fabMute = view.findViewById(R.id.fabMute);
        fabCancelCall = view.findViewById(R.id.fabCancelCall);

        localProgressBar = view.findViewById(R.id.localProgressBar);

        fabCollapse.setOnClickListener(v -> showWindowMode());
        fabCancelCall.setOnClickListener(v -> cancelVideoChat(true));
        fabStretch.setOnClickListener(v -> stretchVideo());
        fabSwitchCamera.setOnClickListener(v -> switchCamera());
        fabMute.setOnClickListener(v -> muteMic());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        applet.getSupportActionBar().hide();

        // The processor's isStarted flag tells a new call apart from a return from the floating
        // window. A new call hides the controls until startVideoCall shows them again.
        if (!applet.gatewayConn.videoChatProcessor.isStarted) {
            hideButtons();
            applet.gatewayConn.videoChatProcessor.isStarted = true;
            applet.videoChatFragment.startVideoCall();
        } else {
            // Reached when the call is already running; the helper counts as not started after
            // showWindowMode or the window's full-screen path stopped it.
            if (!videoChatHelper.started) startVideoCall();
        }
    }

    public void setApplet(Applet applet) {
        this.applet = applet;
    }

    /**
     * Always returns true, so the caller treats back as consumed. With a live helper it asks the
     * user whether to collapse, stay or end; otherwise it runs the hang-up button's click handler.
     */
    public boolean checkBackPressed() {
        if (videoChatHelper != null && videoChatHelper.started) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(applet);
            alertDialog.setTitle(getString(R.string.video_chat));
            alertDialog.setMessage(getString(R.string.video_chat_back_press));
            alertDialog.setPositiveButton(getString(R.string.video_chat_collapse), (dialog, which) -> {
                dialog.dismiss();
                applet.getSupportActionBar().hide();
                showWindowMode();
            });
            alertDialog.setNeutralButton(getString(R.string.cancel), (dialog, which) -> {
                dialog.dismiss();
                applet.getSupportActionBar().hide();
            });
            // Ends the call as the hang-up button does, sending the stop message to the technician.
            alertDialog.setNegativeButton(getString(R.string.video_chat_end), (dialog, which) -> {
                dialog.dismiss();
                applet.getSupportActionBar().hide();
                cancelVideoChat(true);
            });
            alertDialog.show();
        } else {
            fabCancelCall.performClick();
        }

        return true;
    }

    /**
     * The helper opens the camera given by the processor's isFrontFacing, so a switch made earlier
     * carries over to the new helper. All view changes are posted with runOnUiThread, so this may
     * be called off the UI thread.
     */
    public void startVideoCall() {
        BALog.WriteToLog("[VideoChat] startVideoCall");
        videoChatHelper = new VideoChatHelper(applet, localSurfaceView, remoteSurfaceView, applet.gatewayConn.videoChatProcessor.isFrontFacing);
        String[] appLog = BALog.GetPath();
        if (appLog != null) videoChatHelper.setLogInfo(appLog);
        videoChatHelper.startVideoChat();
        videoChatHelper.setOnAudioFrameEncoded(new AudioFrameEncoder.Callback() {
            @Override
            public void onAudioFrameEncoded(byte[] audioFrame) {
                applet.gatewayConn.videoChatProcessor.onAudioFrameEncoded(audioFrame);
            }
        });
        videoChatHelper.setOnVideoFrameEncoded(new VideoFrameEncoder.Callback() {
            @Override
            public void onVideoFrameEncoded(byte[] videoFrame, boolean isKeyFrame) {
                applet.gatewayConn.videoChatProcessor.onVideoFrameEncoded(videoFrame, isKeyFrame);
            }
        });
        videoChatHelper.setOnVideoFrameError(new VideoFrameDecoder.DecodeCallback() {
            @Override
            public void onVideoDecodeError(VideoCodecStatus codecStatus) {
                // Only NO_OUTPUT asks the remote side to restart capture; other decode statuses
                // are ignored here.
                if (codecStatus == VideoCodecStatus.NO_OUTPUT) {
                    // The payload is the frame's pixel count as a 4-byte big-endian int
                    // (ByteBuffer's default order). For a 640x480 frame that is 307200.
                    applet.gatewayConn.writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_REINIT_CAPTURE, ByteBuffer.allocate(4).putInt(videoChatHelper.frameWidth*videoChatHelper.frameHeight).array());
                }
            }
        });
        // Reapplies the mute choice kept on the processor, since a new helper would not know it.
        videoChatHelper.setMuted(applet.gatewayConn.videoChatProcessor.muted);

        applet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                localProgressBar.setVisibility(View.GONE);
                showButtons();
            }
        });
    }

    private void hideButtons() {
        fabCollapse.hide();
        fabStretch.hide();
        fabSwitchCamera.hide();
        fabMute.hide();
    }

    public void showButtons() {
        applet.runOnUiThread(() -> {
            fabCollapse.show();
            fabStretch.show();
            fabSwitchCamera.show();
            // The mic icon is taken from the helper's actual mute state, so it matches after a
            // restart.
            fabMute.setImageDrawable(ContextCompat.getDrawable(applet, videoChatHelper.isMuted() ? R.drawable.ic_mic_disabled : R.drawable.ic_mic));
            fabMute.show();
        });
    }

    /**
     * Since Android M an overlay needs the draw-over-apps permission. Without it the call keeps
     * running here and the settings screen opens, so the user must tap collapse again after
     * granting it. With it, the helper is stopped first so that the floating window can build its
     * own.
     */
    public void showWindowMode() {
        BALog.WriteToLog("[VideoChat] showWindowMode");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(applet)) {
                videoChatHelper.stop();
                applet.showVideoChatFloatingWindow();
            } else {
                Intent floating_overlay_permissions_intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                floating_overlay_permissions_intent.setData(Uri.parse("package:" + applet.getPackageName()));
                startActivity(floating_overlay_permissions_intent);
            }

        } else {
            videoChatHelper.stop();
            applet.showVideoChatFloatingWindow();
        }
    }

    private void stretchVideo() {
        BALog.WriteToLog("[VideoChat] stretchVideo");

        ViewGroup.LayoutParams remoteSurfaceViewLayoutParams = remoteSurfaceView.getLayoutParams();
        // Toggles between filling the parent and wrapping the video; any other height, such as a
        // fixed size from the layout, becomes MATCH_PARENT on the first tap.
        remoteSurfaceViewLayoutParams.height = remoteSurfaceViewLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        remoteSurfaceView.setLayoutParams(remoteSurfaceViewLayoutParams);
    }

    private void switchCamera() {
        BALog.WriteToLog("[VideoChat] switchCamera");
        // Stores the facing that switchCamera returns, so the next helper opens the same camera.
        applet.gatewayConn.videoChatProcessor.isFrontFacing = videoChatHelper.switchCamera();
    }

    private void muteMic() {
        BALog.WriteToLog("[VideoChat] muteMic");
        // The processor's flag is the source of truth; the helper and the icon are set from it.
        applet.gatewayConn.videoChatProcessor.muted = !applet.gatewayConn.videoChatProcessor.muted;
        videoChatHelper.setMuted(applet.gatewayConn.videoChatProcessor.muted);
        fabMute.setImageDrawable(ContextCompat.getDrawable(applet, videoChatHelper.isMuted() ? R.drawable.ic_mic_disabled : R.drawable.ic_mic));
    }

    /**
     * Ends the call locally without sending the stop message to the other side.
     */
    public void cancelVideoChat() {
        cancelVideoChat(false);
    }

    public void cancelVideoChat(boolean sendStopVideoChat) {
        BALog.WriteToLog("[VideoChat] cancelVideoChatAndFinish");

        // Does nothing if the processor does not count the call as started, so a second call after
        // hang-up has no effect.
        if (applet.gatewayConn.videoChatProcessor.isStarted) {
            // The teardown runs on the UI thread because it hides the fragment and writes to the
            // chat.
            applet.runOnUiThread(() -> {
                // The helper can still be null if the call is cancelled before startVideoCall has
                // run.
                if (videoChatHelper != null) videoChatHelper.stop();
                if (sendStopVideoChat) applet.gatewayConn.videoChatProcessor.sendStopVideoChatModule();
                applet.gatewayConn.videoChatProcessor.isStarted = false;
                applet.hideVideoChatFragment();

                applet.gatewayConn.chatProcessor.addMessage(applet.getString(R.string.video_call_ended), ContextCompat.getColor(applet, R.color.Green));
            });
        }
    }
}
