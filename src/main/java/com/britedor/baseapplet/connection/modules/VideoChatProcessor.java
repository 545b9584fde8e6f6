package com.britedor.baseapplet.connection.modules;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.baseapplet.connection.structs.Packet;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.baseapplet.utils.ByteArrayUtils;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

/**
 * Handles Video Chat between the remote computer and the local device
 */

public class VideoChatProcessor {

    private final TCPWriter writer;
    private final Applet applet;

    public boolean isStarted;
    public boolean isFrontFacing;
    public boolean muted;
    public int pendingVideoPackets;

    /**
     * Creates the VideoChatProcessor and initialize its variables
     *
     * @param writer The TCPWriter
     * @param applet The applet showing the video chat
     */
    public VideoChatProcessor(TCPWriter writer, Applet applet) {
        this.writer = writer;
        this.applet = applet;

        //Initialize the variables
        //Only for video
        muted = false;
        isStarted = false;
        isFrontFacing = true;
    }

    /**
     * Routes the Video Chat related packets to their correct responses
     *
     * @param decodedPck The received decoded packet
     */
    public void routePacket(Packet decodedPck) {
        // Types not listed here are ignored. The floating window, when present, takes every media
        // packet ahead of the fragment.
        switch (decodedPck.packetType) {
            case PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA:
                // The fragment branch has no null check, so whenever the window or its helper is
                // null, videoChatFragment and its helper must exist. Data is processed there only
                // while the helper's die flag is false.
                if (applet.videoChatWindow != null && applet.videoChatWindow.videoChatHelper != null)
                    applet.videoChatWindow.videoChatHelper.processVideoData(decodedPck.packetMsg);
                else if (!applet.videoChatFragment.videoChatHelper.die) {
                    applet.videoChatFragment.videoChatHelper.processVideoData(decodedPck.packetMsg);
                }


                // Every video packet is acknowledged by its byte length, even when no helper took
                // the data. Audio packets are never acknowledged.
                sendDataRcvConfirm(decodedPck.packetMsg.length);
                break;
            case PacketTypes.PCK_VIDEO_CHAT_AUDIO_DATA:
                if (applet.videoChatWindow != null && applet.videoChatWindow.videoChatHelper != null)
                    applet.videoChatWindow.videoChatHelper.processAudioData(decodedPck.packetMsg);
                else if (!applet.videoChatFragment.videoChatHelper.die)
                    applet.videoChatFragment.videoChatHelper.processAudioData(decodedPck.packetMsg);
                break;
            case PacketTypes.PCK_VIDEO_CHAT_RMT_EXT_LOAD:
                sendRmtExtInitialized();
                break;
            case PacketTypes.PCK_VIDEO_CHAT_RMT_EXT_START_STREAM:
                handleStartVideoChat();
                break;
            case PacketTypes.PCK_VIDEO_CHAT_RMT_CLOSE_MODULE:
                if (applet.videoChatWindow != null) {
                    applet.videoChatWindow.cancelVideoChat();
                    // Clearing the window after cancelling it routes later media packets to the
                    // fragment; the call has ended, so a later start request is accepted.
                    applet.videoChatWindow = null;
                    isStarted = false;
                } else if (applet.videoChatFragment.isAdded()) {
                    applet.videoChatFragment.cancelVideoChat();
                }
                break;
            case PacketTypes.PCK_VIDEO_CHAT_CALL_START_REQUEST:
                //Asks the user and sends the approval or rejection to the remote machine
                applet.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The theme follows the "darkTheme" flag in "appSettings" and is light
                        // when the flag is unset.
                        AlertDialog.Builder builder = new AlertDialog.Builder(applet, applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false) ? R.style.AlertDialogDark : R.style.AlertDialogLight);
                        // The dialog cannot be cancelled, so the user must choose accept or reject
                        // before it closes.
                        builder.setCancelable(false);
                        builder.setTitle(applet.getResources().getString(R.string.video_call));
                        builder.setMessage(applet.getResources().getString(R.string.video_call_request));
                        builder.setPositiveButton(R.string.accept, (dialog, which) -> {
                            // Accept is sent only when both camera and microphone are granted.
                            // Otherwise the missing permissions are requested with request code 0
                            // and no reply goes to the remote machine.
                            if ((ActivityCompat.checkSelfPermission(applet, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && ActivityCompat.checkSelfPermission(applet, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                sendRemoteCallAccepted();
                                dialog.dismiss();
                            } else {
                                // Request missing permissions
                                ActivityCompat.requestPermissions(applet, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, Applet.REQUEST_RECORD_CAMERA_AUDIO);
                            }
                        });
                        builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendRemoteCallRejected();
                                // This has no effect unless isStarted is true.
                                handleFinishVideoChat();
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

                break;
            case PacketTypes.PCK_VIDEO_CHAT_REINIT_CAPTURE:
                if (applet.videoChatWindow != null && applet.videoChatWindow.videoChatHelper != null)
                    applet.videoChatWindow.videoChatHelper.reinitWithPixels(BufferTools.readLongFromByteBuffer(ByteBuffer.wrap(decodedPck.packetMsg)));
                else if (!applet.videoChatFragment.videoChatHelper.die)
                    applet.videoChatFragment.videoChatHelper.reinitWithPixels(BufferTools.readLongFromByteBuffer(ByteBuffer.wrap(decodedPck.packetMsg)));
                break;
        }
    }

    /**
     * Sends the information w/ the remote socket when the user accepts the call
     */
    public void sendRemoteCallAccepted() {
        BALog.WriteToLog("[VideoChatProcessor] sendRemoteCallAccepted");
        writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_CALL_START_ACCEPTED, "<ACCEPTED/>");
    }

    /**
     * Sends the information w/ the remote socket when the user rejects the call
     */
    public void sendRemoteCallRejected() {
        BALog.WriteToLog("[VideoChatProcessor] sendRemoteCallRejected");
        writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_CALL_START_REJECTED, "<REJECTED/>");
    }

    /**
     * Sends the information that the remote extension has been initialized
     */
    private void sendRmtExtInitialized() {
        BALog.WriteToLog("[VideoChatProcessor] sendRmtExtInitialized");
        writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_RMT_EXT_INITIALIZED, "<INITIALIZED/>");
    }

    /**
     * Sends the confirmation of the received amount of data
     */
    public void sendDataRcvConfirm(int amount) {
        // The buffer is 64 / 8 = 8 bytes, one unsigned 64-bit value. For a 1500-byte frame, type
        // 400 carries the 8 bytes encoding 1500.
        ByteBuffer size = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        ByteArrayUtils.writeLongToBufferAsUint64(size, amount);
        writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_DATA_RCV_CONFIRM, size.array());
    }

    /**
     * Starts the Video Chat
     */
    private void handleStartVideoChat() {

        BALog.WriteToLog("[VideoChatProcessor] handleStartVideoChat - Started: " + isStarted);

        // A repeated start request is ignored while a chat is already running.
        if (isStarted) return;

        applet.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applet.showVideoChatFragment();
                applet.gatewayConn.chatProcessor.addMessage(applet.getString(R.string.video_call_restart), ContextCompat.getColor(applet, R.color.Green));

            }
        });

    }

    /**
     * Stops the Video Chat
     */
    private void handleFinishVideoChat() {

        BALog.WriteToLog("[VideoChatProcessor] handleFinishVideoChat - Started: " + !isStarted);

        // A finish is ignored unless a chat is running.
        if (!isStarted) return;

        if (applet.videoChatWindow != null) {
            applet.videoChatWindow.cancelVideoChat();
            applet.videoChatWindow = null;
        } else if (applet.videoChatFragment.isAdded()) {
            applet.videoChatFragment.cancelVideoChat();
        }


    }

    /**
     * Sends the Stop Video Chat module to the remote machine
     */
    public void sendStopVideoChatModule() {
        // The stop request uses the same packet type, 389, as the incoming stop, and its payload
        // is empty.
        writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_RMT_CLOSE_MODULE, "".getBytes());
    }


    /**
     * Sends the audio frame to the remote machine from the Audio encoder
     *
     * @param frame The frame data
     */
    public void onAudioFrameEncoded(byte[] frame) {
        // Audio frames are dropped, not queued, once the writer holds 15 or more messages. Video
        // frames are never dropped here.
        if (writer.messages.size() < 15)
            writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_AUDIO_DATA, frame);
    }

    /**
     * Sends the Video frame to the remote machine from the Video encoder
     *
     * @param frame           The frame data
     * @param dependableFrame True if this frame is a keyframe
     */
    public void onVideoFrameEncoded(byte[] frame, boolean dependableFrame) {
        // This is counted once per video frame handed to the writer.
        pendingVideoPackets++;
        writer.sendMessage(PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA, frame);
    }

    /**
     * Closes down the Video chat upon disconnect and sets its variables to their defaults
     */
    public void cleanUpAndDie() {
        BALog.WriteToLog("[VideoChatProcessor] CleanUpAndDie");

        if (applet.videoChatWindow != null) {
            applet.videoChatWindow.cancelVideoChat();
            applet.videoChatWindow = null;
        } else if (applet.videoChatFragment.isAdded()) {
            applet.videoChatFragment.cancelVideoChat();
        }

        // This resets the guard so that a later start request is accepted.
        isStarted = false;
    }


}
