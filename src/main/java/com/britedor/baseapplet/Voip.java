/*
 * A bottom sheet for a voice call. Until RECORD_AUDIO is granted it shows a permission page; after
 * that it shows call controls. The controls toggle mute flags on the connection's voip processor,
 * set playback volume and phone speaker use, and show an elapsed-time clock. setApplet must be
 * called before the view is created, because onCreateView and every handler reach through applet.
 * onResume syncs the controls from the processor's state and starts a one-second timer thread that
 * onPause interrupts. setRecordLevel and setPlayLevel fill the level bars from outside.
 */
package com.britedor.baseapplet;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.britedor.baseapplet.adapters.SlidingRelativeLayout;
import com.britedor.utils.BALog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Voip extends BottomSheetDialogFragment {
    /**
     * Request code that onRequestPermissionsResult matches to pick out the answer to this
     * fragment's own microphone request.
     */
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private Applet applet;
    private SlidingRelativeLayout srlRoot;
    private TextView tvGiveAccess;
    private Button btnGiveAccess;
    private ViewFlipper viewFlipper;
    private ImageButton ibMicro;
    private ImageButton ibSpeaker;
    private ProgressBar pbMicro;
    private ProgressBar pbSpeaker;
    private SeekBar sbPlayVolume;
    private CheckBox cbUsePhoneSpeaker;
    private TextView tvSoundSettings;
    private TextView tvTime;
    private Thread timerThread;
    private int playVolume;
    private CompoundButton.OnCheckedChangeListener cbUsePhoneSpeakerListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so fields such as applet and
        // playVolume outlive a rotation while the view is inflated again.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.voip, container, false);

        srlRoot = view.findViewById(R.id.srlRoot);
        tvGiveAccess = view.findViewById(R.id.tvGiveAccess);
        btnGiveAccess = view.findViewById(R.id.btnGiveAccess);

        viewFlipper = view.findViewById(R.id.viewFlipper);
        ibMicro = view.findViewById(R.id.ibMicro);
        ibSpeaker = view.findViewById(R.id.ibSpeaker);
        pbMicro = view.findViewById(R.id.pbMicro);
        pbSpeaker = view.findViewById(R.id.pbSpeaker);
        sbPlayVolume = view.findViewById(R.id.sbPlayVolume);
        cbUsePhoneSpeaker = view.findViewById(R.id.cbUsePhoneSpeaker);
        tvSoundSettings = view.findViewById(R.id.tvSoundSettings);
        tvTime = view.findViewById(R.id.tvTime);

        pbMicro.getProgressDrawable().setColorFilter(ContextCompat.getColor(applet, R.color.Blue), PorterDuff.Mode.SRC_IN);
        pbSpeaker.getProgressDrawable().setColorFilter(ContextCompat.getColor(applet, R.color.Blue), PorterDuff.Mode.SRC_IN);
        // The phone-speaker option is hidden on devices without a proximity sensor; INVISIBLE
        // rather than GONE keeps its space in the layout.
        cbUsePhoneSpeaker.setVisibility(applet.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY) ? View.VISIBLE : View.INVISIBLE);

        btnGiveAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = {android.Manifest.permission.RECORD_AUDIO};
                // The fragment's own requestPermissions is used, so the result is delivered to
                // this fragment's onRequestPermissionsResult rather than only to the activity.
                requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION);
            }
        });

        ibMicro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means active: the button shows as selected while the microphone is not
                // muted, the reverse of the flag.
                applet.gatewayConn.voipProcessor.recordMuted = !applet.gatewayConn.voipProcessor.recordMuted;
                ibMicro.setSelected(!applet.gatewayConn.voipProcessor.recordMuted);
            }
        });

        ibSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same inverted mapping as the microphone: the button is selected while playback
                // is not muted.
                applet.gatewayConn.voipProcessor.playMuted = !applet.gatewayConn.voipProcessor.playMuted;
                ibSpeaker.setSelected(!applet.gatewayConn.voipProcessor.playMuted);
            }
        });

        // Volume runs from 0 to 100 and starts full. The initial setProgress happens before the
        // listener is attached, so it does not call setSpeakerVolume; only later changes reach the
        // player.
        sbPlayVolume.setMax(100);
        playVolume = 100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sbPlayVolume.setProgress(playVolume, true);
        } else {
            sbPlayVolume.setProgress(playVolume);
        }
        sbPlayVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                playVolume = progress;
                applet.gatewayConn.voipProcessor.voipPlay.setSpeakerVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Kept in a field so onResume can detach it and attach it again around a programmatic
        // setChecked.
        cbUsePhoneSpeakerListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applet.gatewayConn.voipProcessor.voipPlay.setUsePhoneSpeaker(isChecked);
            }
        };

        cbUsePhoneSpeaker.setOnCheckedChangeListener(cbUsePhoneSpeakerListener);

        // Child 0 is the permission page and child 1 is the controls. Unlike a grant in
        // onRequestPermissionsResult, this choice is made without slide animations.
        if (ActivityCompat.checkSelfPermission(applet, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            viewFlipper.setDisplayedChild(0);
        } else {
            viewFlipper.setDisplayedChild(1);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPref = applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        setTheme(sharedPref.getBoolean("darkTheme", false));
        ibMicro.setSelected(!applet.gatewayConn.voipProcessor.recordMuted);
        ibSpeaker.setSelected(!applet.gatewayConn.voipProcessor.playMuted);

        // The listener is detached so that restoring the processor's current value does not echo
        // back into setUsePhoneSpeaker.
        cbUsePhoneSpeaker.setOnCheckedChangeListener(null);
        cbUsePhoneSpeaker.setChecked(applet.gatewayConn.voipProcessor.usePhoneSpeaker);
        cbUsePhoneSpeaker.setOnCheckedChangeListener(cbUsePhoneSpeakerListener);

        // A new timer thread is made on each resume. It posts a clock update to the UI thread once
        // per second until onPause interrupts it.
        timerThread = new Thread("VoIP Timer") {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        applet.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Elapsed time since the call started. For example, 125000 ms
                                // gives 2 minutes and 125 - 120 = 5 seconds, so the label reads
                                // "02:05". Minutes do not wrap at 60, so 65 minutes shows as
                                // "65:..".
                                long different = System.currentTimeMillis() - applet.gatewayConn.voipProcessor.voipStartTime;
                                String ftime = String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(different),
                                        TimeUnit.MILLISECONDS.toSeconds(different) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(different)));
                                tvTime.setText(ftime);
                            }
                        });
                        // An interrupt during this sleep throws InterruptedException, which the
                        // catch below absorbs to end the thread. An interrupt between sleeps is
                        // caught by the isInterrupted check instead.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // Timer stops when the fragment is paused
                }
            }
        };
        timerThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the timer so the clock does not keep posting while the sheet is not in the
        // foreground.
        timerThread.interrupt();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An empty grantResults, as when the request is cancelled, is treated the same as a
            // denial and leaves the permission page shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewFlipper.setInAnimation(applet, R.anim.in_from_right);
                viewFlipper.setOutAnimation(applet, R.anim.out_to_left);
                viewFlipper.setDisplayedChild(1);
                // The voip channel is opened only once the microphone permission is granted here.
                applet.gatewayConn.voipProcessor.openVoip();
            } else {
                viewFlipper.setDisplayedChild(0);
            }
        }
    }

    public void setApplet(Applet applet) {
        this.applet = applet;
    }

    public void setRecordLevel(double level) {
        // The bar may not exist yet when a level arrives before onCreateView, so the update is
        // skipped. The fractional part of the level is dropped by the int cast.
        if (pbMicro != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pbMicro.setProgress((int) level, true);
            } else {
                pbMicro.setProgress((int) level);
            }
        }
    }

    public void setPlayLevel(double level) {
        // Same null guard and truncation as setRecordLevel, applied to the playback bar.
        if (pbSpeaker != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pbSpeaker.setProgress((int) level, true);
            } else {
                pbSpeaker.setProgress((int) level);
            }
        }
    }

    public void closeVoip() {
        BALog.WriteToLog("[Voip] closeVoip");

        // Only dismissed while visible. Allowing state loss lets this work even after the activity
        // has saved its state, where a plain dismiss would throw.
        if (isVisible()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Switches the root background and three text colours between dark and light. onResume calls
     * it with the stored "darkTheme" preference, which defaults to light.
     */
    public void setTheme(boolean isDark) {
        if (isDark) {
            srlRoot.setBackgroundColor(ContextCompat.getColor(applet, R.color.Black));
            tvGiveAccess.setTextColor(ContextCompat.getColor(applet, R.color.White));
            tvTime.setTextColor(ContextCompat.getColor(applet, R.color.White));
            cbUsePhoneSpeaker.setTextColor(ContextCompat.getColor(applet, R.color.White));
        } else {
            srlRoot.setBackgroundColor(ContextCompat.getColor(applet, R.color.White));
            tvGiveAccess.setTextColor(ContextCompat.getColor(applet, R.color.DarkGray));
            tvTime.setTextColor(ContextCompat.getColor(applet, R.color.DarkGray));
            cbUsePhoneSpeaker.setTextColor(ContextCompat.getColor(applet, R.color.DarkGray));
        }
    }
}
