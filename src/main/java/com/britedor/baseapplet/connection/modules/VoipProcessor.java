/*
 * Runs a two-way VoIP call from packets sent by the remote side. An open packet either only shows
 * the VoIP screen, when record-audio permission is missing, or calls openVoip. openVoip starts the
 * recorder, encoder, decoder and player threads, registers a receiver for the notification
 * buttons, posts an ongoing notification with a call timer and confirms to the remote side.
 * Incoming audio is decoded only while started and playback is not muted. A close packet, or
 * cleanUpAndDie, tears the pipeline down, removes the notification and unregisters the receiver;
 * the mute and speaker flags are shared between the receiver, the notification and the packet
 * handler.
 */
package com.britedor.baseapplet.connection.modules;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.baseapplet.connection.threads.VoipDecoder;
import com.britedor.baseapplet.connection.threads.VoipEncoder;
import com.britedor.baseapplet.connection.threads.VoipPlay;
import com.britedor.baseapplet.connection.threads.VoipRecorder;
import com.britedor.utils.BALog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VoipProcessor {
    /**
     * Each action name is used both as the receiver's IntentFilter action in startVoip and as the
     * action of the matching notification button's broadcast.
     */
    public static final String MUTE_SPEAKER_ACTION = "MUTE_SPEAKER_ACTION";
    public static final String MUTE_MICRO_ACTION = "MUTE_MICRO_ACTION";
    public static final String PHONE_SPEAKER_ACTION = "PHONE_SPEAKER_ACTION";
    public final BAGWTCPCom conn;
    private final TCPWriter writer;
    /**
     * Set only after startVoip has built the decoder, so it gates incoming data and whether
     * cleanUpAndDie needs to end the call.
     */
    public boolean started;
    public boolean openCalled;
    public boolean usePhoneSpeaker;
    public boolean recordMuted;
    public boolean playMuted;
    public VoipPlay voipPlay;
    /**
     * Base for the notification timer; endVoip resets it to 0.
     */
    public long voipStartTime;
    private VoipEncoder voipEncoder;
    private VoipRecorder voipRecorder;
    private VoipDecoder voipDecoder;
    /**
     * Ensures only one timer thread runs at a time; the thread clears it when its loop ends.
     */
    private boolean voipTimerThreadStarted;
    private Thread voipTimerThread;

    public VoipProcessor(BAGWTCPCom conn, TCPWriter writer) {
        this.conn = conn;
        this.writer = writer;
        started = false;
    }

    public void RoutePacket(PacketDecoded decodedPck) {
        try {
            switch (decodedPck.packetType) {
                case PacketTypes.PCK_VOIP_CALL_OPEN:
                    openCalled = true;
                    // Without record-audio permission the pipeline is not started: only the VoIP
                    // screen is shown and started stays false.
                    if (ActivityCompat.checkSelfPermission(conn.applet, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        BALog.WriteToLog("[VoipProcessor] - RoutePacket - PCK_VOIP_CALL_OPEN");
                        conn.applet.showVoip();
                    } else {
                        BALog.WriteToLog("[VoipProcessor] - RoutePacket - PCK_VOIP_CALL_OPEN - Init");
                        openVoip();

                    }

                    conn.applet.invalidateOptionsMenu();
                    break;
                case PacketTypes.PCK_VOIP_CALL_DATA:
                    // Audio is dropped while playback is muted or before the call has started;
                    // before start voipDecoder is still null.
                    if (playMuted == false && started == true)
                        voipDecoder.decode(decodedPck.content);
                    break;
                case PacketTypes.PCK_VOIP_CALL_CLOSE:
                    // Cleared before teardown so later data packets are dropped and cleanUpAndDie
                    // does not end the call a second time.
                    started = false;
                    endVoip();
                    writer.sendMessage(PacketTypes.PCK_VOIP_CALL_CLOSE, "<RECORDING_STOPPED/>".getBytes());
                    break;
                case PacketTypes.PCK_VOIP_CALL_ERROR:
                    BALog.WriteToLog("[VoipProcessor] - RoutePacket - Error");
                    break;
                default:
                    break;
            }
        } catch (Exception x) {
            BALog.WriteToLog("[VoipProcessor] - RoutePacket - Type: " + decodedPck.packetType + " Exception: " + x.getLocalizedMessage());
        }
    }

    public void openVoip() {
        BALog.WriteToLog("[VoipProcessor] - openVoip");
        // The pipeline is built before started is set, so the decoder exists by the time data
        // packets are accepted.
        startVoip();
        started = true;
        writer.sendMessage(PacketTypes.PCK_VOIP_CALL_OPEN, "<VOIP_CALL_STARTED/><PLAYBACK_ON/><RECORDING_ON/>".getBytes());
    }

    private void startVoip() {
        BALog.WriteToLog("[MainService] startVoip");
        // The same receiver is registered for three filters; a single unregisterReceiver in
        // endVoip removes all of them.
        ContextCompat.registerReceiver(conn.applet.getApplicationContext(), voipBroadcastReceiver, new IntentFilter(MUTE_SPEAKER_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(conn.applet.getApplicationContext(), voipBroadcastReceiver, new IntentFilter(MUTE_MICRO_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(conn.applet.getApplicationContext(), voipBroadcastReceiver, new IntentFilter(PHONE_SPEAKER_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        playMuted = false;
        // The microphone starts muted, so the first notification shows the disabled mic icon.
        recordMuted = true;
        usePhoneSpeaker = true;
        // The pipeline is only built when none exists; endVoip nulls the fields, so the next call
        // gets fresh threads. Recorder output feeds the encoder, and the decoder feeds the player.
        if (voipRecorder == null) {
            voipEncoder = new VoipEncoder(conn.applet);
            voipRecorder = new VoipRecorder(conn.applet, voipEncoder);
            voipPlay = new VoipPlay(conn.applet);
            voipDecoder = new VoipDecoder(voipPlay);
            new Thread(voipRecorder, "VoipRecorder").start();
            new Thread(voipEncoder, "VoipEncoder").start();
            new Thread(voipDecoder, "VoipDecoder").start();
            new Thread(voipPlay, "VoipPlay").start();
        }
        // Set before notifyVoip so the first timer reading is 00:00.
        voipStartTime = System.currentTimeMillis();
        notifyVoip();
        conn.applet.showVoip();
    }

    private void endVoip() {
        BALog.WriteToLog("[VoipProcessor] endVoip");
        if (voipEncoder != null)
            voipEncoder.endEncoder();
        if (voipDecoder != null)
            voipDecoder.endDecoder();
        // Recorder and player are stopped by setting their die flags; encoder and decoder have
        // explicit end methods.
        if (voipRecorder != null)
            voipRecorder.die = true;
        if (voipPlay != null)
            voipPlay.die = true;
        voipEncoder = null;
        voipRecorder = null;
        // Nulling voipPlay also ends the notification timer loop, which runs only while voipPlay
        // is not null.
        voipPlay = null;
        voipDecoder = null;
        voipStartTime = 0;
        conn.applet.voip.closeVoip();

        NotificationManager mNotificationManager = (NotificationManager) conn.applet.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notifyVoip recreates the channel if it is missing, so deleting it here does not
            // block a later call.
            mNotificationManager.deleteNotificationChannel("voip_channel");
        }
        // Id 2 is the id notifyVoip posts under.
        mNotificationManager.cancel(2);
        // If startVoip never ran (the call opened without audio permission), there is nothing to
        // unregister and this throws IllegalArgumentException, which is passed over.
        try {
            conn.applet.getApplicationContext().unregisterReceiver(voipBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Each button toggles its flag and then rebuilds the notification so the icons match. Only the
     * phone-speaker toggle is pushed straight to the player.
     */
    private BroadcastReceiver voipBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case MUTE_SPEAKER_ACTION:
                    playMuted = !playMuted;
                    break;
                case MUTE_MICRO_ACTION:
                    recordMuted = !recordMuted;
                    break;
                case PHONE_SPEAKER_ACTION:
                    usePhoneSpeaker = !usePhoneSpeaker;
                    voipPlay.setUsePhoneSpeaker(usePhoneSpeaker);
            }
            notifyVoip();
        }
    };

    /**
     * Rebuilds and reposts the whole notification. It is called on start, on each button press,
     * and every second by the timer thread.
     */
    private void notifyVoip() {
        // Android 12+ requires every PendingIntent to state its mutability (FLAG_IMMUTABLE from API 23).
        int pendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingMuteMicroIntent;
        {
            Intent intent = new Intent();
            intent.setAction(MUTE_MICRO_ACTION);
            // Limiting the broadcast to this app's package lets it reach the receiver registered
            // as not exported.
            intent.setPackage(conn.applet.getPackageName());
            // Each button uses its own request code (12, 13, 14) together with its own action.
            pendingMuteMicroIntent = PendingIntent.getBroadcast(conn.applet, 12, intent, pendingIntentFlag);
        }

        PendingIntent pendingMuteSpeakerIntent;
        {
            Intent intent = new Intent();
            intent.setAction(MUTE_SPEAKER_ACTION);
            intent.setPackage(conn.applet.getPackageName());
            pendingMuteSpeakerIntent = PendingIntent.getBroadcast(conn.applet, 13, intent, pendingIntentFlag);
        }

        PendingIntent pendingPhoneSpeakerIntent;
        {
            Intent intent = new Intent();
            intent.setAction(PHONE_SPEAKER_ACTION);
            intent.setPackage(conn.applet.getPackageName());
            pendingPhoneSpeakerIntent = PendingIntent.getBroadcast(conn.applet, 14, intent, pendingIntentFlag);
        }

        RemoteViews notificationSmallLayout = new RemoteViews(conn.applet.getPackageName(), R.layout.voip_notification);
        RemoteViews notificationBigLayout = new RemoteViews(conn.applet.getPackageName(), R.layout.voip_notification_big);

        Intent voipIntent;
        // Tapping the notification body brings Applet forward with the "voip" extra; SINGLE_TOP
        // reuses an Applet already on top.
        voipIntent = new Intent(conn.applet, Applet.class);
        voipIntent.putExtra("voip", true);
        voipIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(conn.applet, 0, voipIntent, pendingIntentFlag);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(conn.applet, "voip_channel")
                        .setSmallIcon(R.drawable.ic_call_white_24dp)
                        .setOnlyAlertOnce(true)
                        .setContentTitle("VoIP")
                        .setContentText("VoIP Call")
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setCustomContentView(notificationSmallLayout)
                        .setCustomBigContentView(notificationBigLayout);

        //small
        notificationSmallLayout.setOnClickPendingIntent(R.id.ibMicro, pendingMuteMicroIntent);
        notificationSmallLayout.setOnClickPendingIntent(R.id.ibSpeaker, pendingMuteSpeakerIntent);
        notificationSmallLayout.setOnClickPendingIntent(R.id.ibPhoneSpeaker, pendingPhoneSpeakerIntent);
        notificationSmallLayout.setImageViewResource(R.id.ibSpeaker, playMuted == true ? R.drawable.ic_speaker_disabled : R.drawable.ic_speaker);
        notificationSmallLayout.setImageViewResource(R.id.ibMicro, recordMuted == true ? R.drawable.ic_mic_disabled : R.drawable.ic_mic);
        // The phone-speaker icon does not change with usePhoneSpeaker.
        notificationSmallLayout.setImageViewResource(R.id.ibPhoneSpeaker, R.drawable.ic_telephone);

        //big
        notificationBigLayout.setOnClickPendingIntent(R.id.ibMicro, pendingMuteMicroIntent);
        notificationBigLayout.setOnClickPendingIntent(R.id.ibSpeaker, pendingMuteSpeakerIntent);
        notificationBigLayout.setOnClickPendingIntent(R.id.ibPhoneSpeaker, pendingPhoneSpeakerIntent);
        notificationBigLayout.setImageViewResource(R.id.ibSpeaker, playMuted == true ? R.drawable.ic_speaker_disabled : R.drawable.ic_speaker);
        notificationBigLayout.setImageViewResource(R.id.ibMicro, recordMuted == true ? R.drawable.ic_mic_disabled : R.drawable.ic_mic);
        notificationBigLayout.setImageViewResource(R.id.ibPhoneSpeaker, R.drawable.ic_telephone);

        //update timer
        long millis = System.currentTimeMillis() - voipStartTime;
        String hms = String.format(Locale.getDefault(), "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
        notificationSmallLayout.setTextViewText(R.id.tvTimer, hms);
        notificationBigLayout.setTextViewText(R.id.tvTimer, hms);

        NotificationManager mNotificationManager = (NotificationManager) conn.applet.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("voip_channel", "voip", importance);
            // The channel is created only when absent, so a repeated call leaves the existing
            // channel as it is.
            if (mNotificationManager.getNotificationChannel("voip_channel") == null)
                mNotificationManager.createNotificationChannel(channel);
        }
        // Posting with the same id replaces the earlier notification instead of adding a new one.
        mNotificationManager.notify(2, mBuilder.build());

        // Refreshes the notification timer every second while the call plays
        voipTimerThread = new Thread("VoIP Notification") {
            @Override
            public void run() {
                try {
                    while (voipPlay != null) {
                        notifyVoip();
                        sleep(1000);
                    }
                    // Lets the next startVoip start a new timer once this call's player is gone.
                    voipTimerThreadStarted = false;
                } catch (InterruptedException ignored) {
                }
            }
        };
        if (!voipTimerThreadStarted) {
            voipTimerThreadStarted = true;
            voipTimerThread.start();
        }
    }

    /**
     * Ends the call only if it was started. Unlike a close packet, no reply is sent to the remote
     * side.
     */
    public void cleanUpAndDie() {
        BALog.WriteToLog("[VoipProcessor] - cleanUpAndDie");
        try {
            if (started)
                endVoip();
        } catch (Exception x) {
            BALog.WriteToLog("[VoipProcessor] - cleanUpAndDie - Exception: " + x.getLocalizedMessage());
        }
    }

    public static class VoipNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends the received intent out again as a broadcast through the given context.
            context.sendBroadcast(intent);
        }
    }
}
