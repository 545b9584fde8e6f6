/*
 * Floating overlay window that carries on a running video call on top of other apps. show inflates
 * the window, adds it to the WindowManager and starts a new VideoChatHelper wired to the gateway's
 * videoChatProcessor, in the same way as the full-screen fragment. It can be dragged, and its
 * full-screen button closes it and returns the call to the fragment. Closing it only stops the
 * local helper; the processor's call state is left untouched.
 */
package com.britedor.baseapplet.videochat;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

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

public class VideoChatWindow {

    public VideoChatHelper videoChatHelper;

    private Applet applet;
    private ProgressBar localProgressBar;
    private SurfaceViewRenderer localSurfaceView;
    private SurfaceViewRenderer remoteSurfaceView;
    /**
     * Kept from construction so that the view added in show can be removed in cancelVideoChat.
     */
    private final WindowManager windowManager;
    private View windowView;
    /**
     * Set to true only when the user asks to go back to full screen; it is never reset here.
     */
    public boolean setFullscreen;

    public VideoChatWindow(Applet applet) {
        this.applet = applet;
        windowManager = (WindowManager) applet.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        BALog.WriteToLog("[VideoChatWindow] show");

        // Inflated with no parent, since the view is attached straight to the WindowManager.
        windowView = LayoutInflater.from(applet).inflate(R.layout.video_chat_window, null);

        localSurfaceView = windowView.findViewById(R.id.localSurfaceView);
        remoteSurfaceView = windowView.findViewById(R.id.remoteSurfaceView);
        localProgressBar = windowView.findViewById(R.id.localProgressBar);

        remoteSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        View fullScreenView = windowView.findViewById(R.id.fullscreenButton);
        fullScreenView.setOnClickListener(v -> onFullScreenButtonClicked());

        Pair<Integer, Integer> windowSize = determineWindowSize();

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                determineWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Anchored to the top-end corner; x and y are offsets from that corner that the touch
        // listener changes while dragging.
        params.gravity = Gravity.TOP | Gravity.END;
        params.x = 0;
        params.y = 0;
        params.width = windowSize.first;
        params.height = windowSize.second;

        // The listener gets the same params object, so it can move the window by updating them.
        windowView.setOnTouchListener(new FloatingWindowTouchListener(windowManager, windowView, params));
        windowManager.addView(windowView, params);

        // A new helper is created each time; it picks up the camera facing and mute state kept on
        // the processor.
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
                if (codecStatus == VideoCodecStatus.NO_OUTPUT) {
                    // Same reinit request as the fragment sends: the frame's pixel count as a
                    // 4-byte big-endian int.
                    applet.gatewayConn.writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_REINIT_CAPTURE, ByteBuffer.allocate(4).putInt(videoChatHelper.frameWidth*videoChatHelper.frameHeight).array());
                }
            }
        });
        videoChatHelper.setMuted(applet.gatewayConn.videoChatProcessor.muted);

        applet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                localProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private int determineWindowType() {
        // Android O and later reject TYPE_SYSTEM_ALERT for app overlays and require
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    private Pair<Integer, Integer> determineWindowSize() {
        int windowWidth = applet.getResources().getDisplayMetrics().widthPixels;
        // The ratio comes from the screen's width and height, not from the camera.
        float webcamAspectRatio = (float) applet.getResources().getDisplayMetrics().widthPixels / applet.getResources().getDisplayMetrics().heightPixels;

        // Default option is to set the width to 1/3 of the screen width.
        int w = windowWidth / 3;
        // On a 1080x1920 screen the ratio is 0.5625, so w = 360 and h = 360 / 0.5625 = 640.
        int h = (int) (w / webcamAspectRatio);

        return new Pair<>(w, h);
    }

    private void onFullScreenButtonClicked() {
        setFullscreen = true;
        // Closes the overlay but keeps the processor's isStarted set, so the fragment's onResume
        // restarts the helper instead of starting a new call.
        cancelVideoChat();
        if (applet.resumed) {
            applet.videoChatWindow = null;
            applet.showVideoChatFragment();
        } else {
            // When the activity is not in the foreground, REORDER_TO_FRONT brings the existing
            // instance forward instead of creating a new one.
            Intent intent = new Intent(applet, Applet.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            applet.startActivity(intent);
        }
    }

    public void cancelVideoChat() {
        BALog.WriteToLog("[VideoChatWindow] cancelVideoChatAndFinish");

        applet.runOnUiThread(() -> {
            if (videoChatHelper != null) videoChatHelper.stop();
            // Removes the overlay straight away rather than waiting for the next layout pass.
            windowManager.removeViewImmediate(windowView);
        });
    }
}
