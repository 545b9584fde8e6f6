/*
 * Runs the customer side of a remote-support session. onCreate reads the survey and region extras,
 * wires the views, builds the Chat, Voip and VideoChat fragments, then calls getServerSettings.
 * When that request succeeds, it stores the auth settings, fades in the loading overlay, fetches
 * the logo on a background thread and calls startSession, which creates the BAGWTCPCom gateway
 * connection. From then on, gatewayConn is the shared state that the lifecycle, menu, back and
 * permission callbacks consult to show or hide the chat, file manager, video chat and camera
 * fragments. Screen capture runs in a fixed order: startScreenCapture, then onActivityResult, then
 * mConnection, which hands the bound service this activity and runs it.
 */
package com.britedor.baseapplet;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.britedor.baseapplet.camera.Camera2BasicFragment;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.network.WSDefs;
import com.britedor.baseapplet.connection.structs.BAAsyncHttpClient;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.videochat.VideoChat;
import com.britedor.baseapplet.videochat.VideoChatWindow;
import com.britedor.baseapplet.xml.ServerSettings;
import com.britedor.baseapplet.xml.XmlProcessor;
import com.britedor.utils.BALog;
import com.britedor.utils.UtilsJava;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * gatewayConn stays null until server settings load, so the close, cancel, back and menu handlers
 * check it and fall back to finish() or an empty menu.
 */
public class Applet extends AppCompatActivity {
    public static final double MAX_PENDING_REMOTE_DESKTOP_BYTES         =131072;
    public static final int REQUEST_RECORD_CAMERA_AUDIO                 =0;
    /**
     * Also used as the request code of the screen capture activity in startScreenCapture; that
     * result arrives in onActivityResult, while the Bluetooth and location permission result
     * arrives in onRequestPermissionsResult.
     */
    public static final int REQUEST_BLUETOOTH_LOCATION                  =1;
    public static final int REQUEST_READ_WRITE_PERMISSION_FTP           =2;
    public static final int REQUEST_READ_WRITE_PERMISSION_FILE_MANAGER  =3;

    private Context context;
    private Toolbar toolbar;
    private ImageView ivToolbarClose;
    private ConstraintLayout clRoot;
    private LinearLayout llWait;
    private ImageView ivLogo;
    public RelativeLayout rrLoading;
    public TextView tvConnectionState;
    public TextView tvPlaceInQueuePosition;
    public TextView tvPlaceInQueue;
    public TextView tvSessionID;
    public Button btnCancelRequest;

    public BAGWTCPCom gatewayConn;
    public Chat chat;
    public Voip voip;
    public FTP ftp;

    public String mandatorySurvey;

    public Camera2BasicFragment camera2BasicFragment;
    public FrameLayout flCamera;

    public VideoChat videoChatFragment;
    public VideoChatWindow videoChatWindow;

    private MediaProjectionManager mMediaProjectionManager;
    public ScreencastServiceForeground screencastServiceForeground;

    /**
     * Together with showFilesFile, remembers a file manager request that is waiting on storage
     * permission, so onRequestPermissionsResult can reopen the file manager at the same folder
     * once access is granted.
     */
    private boolean showFiles;
    private File showFilesFile;

    /**
     * Selects the web service base URL through WSDefs.getTechWsURL; it defaults to "legacy" when
     * the launching intent gives none.
     */
    public String region;

    private static final String TAG = "Applet";

    public int  lastOrientation;

    /**
     * Volatile, so any thread that reads this flag sees the latest write made in onResume or
     * onPause.
     */
    public volatile boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applet);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context=this;

        // Extras are null when the activity is started without any; both fields then take the
        // defaults below.
        if(getIntent().getExtras()!=null) {
            mandatorySurvey=getIntent().getExtras().getString("mandatorySurvey");
            region=getIntent().getExtras().getString("region");
        }

        // Defaults keep these fields non-null for every reader.
        if(mandatorySurvey==null) mandatorySurvey="";
        if(region==null) region="legacy";

        toolbar= findViewById(R.id.toolbar);
        ivToolbarClose= findViewById(R.id.ivToolbarClose);

        clRoot=findViewById(R.id.clRoot);
        llWait=findViewById(R.id.llWait);
        ivLogo=findViewById(R.id.ivLogo);
        rrLoading=findViewById(R.id.rrLoading);
        tvConnectionState=findViewById(R.id.tvConnectionState);
        tvPlaceInQueuePosition=findViewById(R.id.tvPlaceInQueuePosition);
        tvPlaceInQueue=findViewById(R.id.tvPlaceInQueue);
        tvSessionID=findViewById(R.id.tvSessionID);
        btnCancelRequest=findViewById(R.id.btnCancelRequest);

        flCamera=findViewById(R.id.cameraContainer);

        setSupportActionBar(toolbar);

        // The toolbar close passes false, while the cancel-request button passes true, so
        // BAGWTCPCom.onBackPressed can tell the two apart; before any connection exists, both
        // simply finish the activity.
        ivToolbarClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gatewayConn!=null)
                    gatewayConn.onBackPressed(false);
                else finish();
            }
        });

        btnCancelRequest.setOnClickListener(view -> {
            if(gatewayConn !=null)
                gatewayConn.onBackPressed(true);
            else finish();
        });

        // These fragments are created once and reused. setTheme, which onResume calls, uses chat
        // and voip without null checks, so they must exist before the first onResume.
        chat=new Chat();
        chat.setApplet(this);

        voip=new Voip();
        voip.setApplet(this);

        videoChatFragment=new VideoChat();
        videoChatFragment.setApplet(this);

        // Called last, because its callbacks touch the views looked up above.
        getServerSettings();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BALog.WriteToLog("[Applet] onNewIntent");
        // Replacing the stored intent lets onResume read the new extras, such as the voip flag,
        // instead of those from the original launch.
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu stays empty before a session, after endSession, or while the camera or video
        // chat fragment is visible; the show and hide methods call invalidateOptionsMenu so it is
        // rebuilt when any of these change.
        if(gatewayConn ==null || gatewayConn.endSession || (camera2BasicFragment !=null && camera2BasicFragment.isVisible()) || (videoChatFragment !=null && videoChatFragment.isVisible())) {
            menu.clear();
        }
        else {
            getMenuInflater().inflate(R.menu.applet_menu,menu);

            MenuItem item= menu.findItem(R.id.darkTheme);
            item.setChecked(getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false));

            item=menu.findItem(R.id.voip);

            // The VoIP entry appears only once the gateway's voip processor reports started.
            item.setVisible(gatewayConn !=null && gatewayConn.voipProcessor !=null && gatewayConn.voipProcessor.started);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.darkTheme) {
            // The toggled state is saved at once and applied to the current screen, so the next
            // onResume keeps the same theme.
            item.setChecked(!item.isChecked());
            getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("darkTheme", item.isChecked()).apply();
            setTheme(item.isChecked());
        }
        else if(item.getItemId()==R.id.voip) {
            showVoip();
        }
        else if(item.getItemId()==R.id.fileManager) {
            showFtp();
        }
        else if(item.getItemId()==R.id.logsFolder) {
            // Opens the file manager on the Logs folder under the first storage root that
            // UtilsJava reports.
            showFtp(new File(UtilsJava.getStorage(this).get(0).getPath()+"/Logs"));
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BALog.WriteToLog("[Applet] onResume");
        resumed=true;
        setTheme(getSharedPreferences("appSettings",Context.MODE_PRIVATE).getBoolean("darkTheme",false));

        if(gatewayConn !=null && gatewayConn.chatProcessor !=null)
            showChat();

        // One-shot flag: it is cleared after use, so a later resume with the same intent does not
        // reopen the VoIP dialog.
        if(getIntent().getBooleanExtra("voip",false)) {
            showVoip();
            getIntent().putExtra("voip",false);
        }

        // When remote desktop is paused and a monitor switch is queued in newMonitor, switch to it
        // and resume. When it is paused on monitor "0" or "1", the ones onPause pauses, resume as
        // it is. When it is already running, only apply the queued switch. An empty newMonitor
        // means nothing is queued.
        if(gatewayConn !=null && gatewayConn.remoteDesktopProcessor !=null) {
            if(!gatewayConn.remoteDesktopProcessor.rdResumed) {
                if(!gatewayConn.remoteDesktopProcessor.newMonitor.isEmpty()) {
                    gatewayConn.remoteDesktopProcessor.setMonitor(gatewayConn.remoteDesktopProcessor.newMonitor);
                    gatewayConn.remoteDesktopProcessor.newMonitor = "";
                    gatewayConn.remoteDesktopProcessor.resumeRemoteDesktop();
                }
                else if(gatewayConn.remoteDesktopProcessor.selectedMonitor.id.equals("0") || gatewayConn.remoteDesktopProcessor.selectedMonitor.id.equals("1")) {
                    gatewayConn.remoteDesktopProcessor.resumeRemoteDesktop();
                }
            }
            else {
                if(!gatewayConn.remoteDesktopProcessor.newMonitor.isEmpty()) {
                    gatewayConn.remoteDesktopProcessor.setMonitor(gatewayConn.remoteDesktopProcessor.newMonitor);
                    gatewayConn.remoteDesktopProcessor.newMonitor = "";
                }
            }
        }

        // The floating video window asked to go full screen while the activity was away, so the
        // fragment is reopened and the window reference dropped.
        if(videoChatWindow !=null && videoChatWindow.setFullscreen) {
            showVideoChatFragment();
            videoChatWindow =null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BALog.WriteToLog("[Applet] onPause");
        resumed=false;
        // Removes the chat fragment without showing the wait panel; onResume adds it back through
        // showChat when a chat processor exists.
        hideChat(false);

        // Pauses only monitors "0" and "1", the same ids that onResume resumes and
        // onConfigurationChanged restarts the camera for.
        if(gatewayConn !=null && gatewayConn.remoteDesktopProcessor !=null && gatewayConn.remoteDesktopProcessor.rdResumed && (gatewayConn.remoteDesktopProcessor.selectedMonitor.id.equals("0") || gatewayConn.remoteDesktopProcessor.selectedMonitor.id.equals("1")))
            gatewayConn.remoteDesktopProcessor.pauseRemoteDesktop();

        // While the activity is in the background, an attached video chat switches to its window
        // mode.
        if(videoChatFragment.isAdded())
            videoChatFragment.showWindowMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BALog.WriteToLog("[Applet] onDestroy");

        // Unbinds only after the service has connected; any exception from unbinding is logged
        // instead of ending onDestroy.
        try {
            if (screencastServiceForeground != null) {
                unbindService(mConnection);
            }
        }
        catch (Exception ex) {
            BALog.WriteToLog("[Applet] onDestroy - Exception: "+ex.getLocalizedMessage());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BALog.WriteToLog("[Applet] onLowMemory");
    }

    @Override
    protected void onStop() {
        super.onStop();
        BALog.WriteToLog("[Applet] onStop");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BALog.WriteToLog("[Applet] onSaveInstanceState");
    }

    @Override
    public void onBackPressed() {
        // Back handling, in order: video chat handles it, the file manager consumes it when
        // checkBackPressed returns true, the file manager closes, the gateway handles it, and
        // finally the activity finishes.
        if (videoChatFragment != null && videoChatFragment.isVisible()) {
            videoChatFragment.checkBackPressed();
            return;
        } else if (ftp != null && ftp.isAdded() && ftp.isVisible() && ftp.checkBackPressed()) {
            return;
        } else if (ftp != null && ftp.isAdded() && ftp.isVisible()) {
            ftp.started = false;
            hideFtp();
            return;
        } else {
            if (gatewayConn != null) {
                gatewayConn.onBackPressed(false);
                return;
            } else {
                finish();
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the screen capture request started in startScreenCapture
        if (requestCode == Applet.REQUEST_BLUETOOTH_LOCATION) {
            BALog.WriteToLog("[Applet] onActivityResult - Start media projector: " + resultCode);

            // On approval, the result code and data intent go to the service as the "code" and
            // "data" extras. Binding delivers the binder to mConnection, and startService keeps
            // the service running apart from the binding.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(context, ScreencastServiceForeground.class);
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);

                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                startService(intent);
            } else {
                // On refusal, the user sees why, and stopScreenCapture clears the manager and
                // unbinds.
                UtilsJava.showSnackbar(context, getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.screen_capture_permission_is_needed), Snackbar.LENGTH_LONG, R.color.Red);
                stopScreenCapture();
            }
        }
        else if(requestCode==123) {
            // Add the laser pointer overlay once drawing over other apps is allowed
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 2000 ms delay runs before the overlay permission is checked again; below
                    // API 23 the condition is false and no overlay is added.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
                        gatewayConn.laserPointerProcessor.addOverlay();
                    }
                }
            },2000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change such as rotation, the camera fragment for the active
        // monitor is removed and rebuilt under the new configuration.
        if(gatewayConn !=null && gatewayConn.remoteDesktopProcessor !=null && gatewayConn.remoteDesktopProcessor.rdResumed && (gatewayConn.remoteDesktopProcessor.selectedMonitor.id.equals("0") || gatewayConn.remoteDesktopProcessor.selectedMonitor.id.equals("1"))) {
            stopCamera();
            startCamera(gatewayConn.remoteDesktopProcessor.selectedMonitor.id);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        BALog.WriteToLog("[Applet] onRequestPermissionsResult: "+requestCode);

        if (requestCode == Applet.REQUEST_RECORD_CAMERA_AUDIO) {
            // Both requested permissions must be granted. Any denial, or a cancelled request (no
            // results), rejects the remote call and tells the user why.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1]==PackageManager.PERMISSION_GRANTED) {
                gatewayConn.videoChatProcessor.sendRemoteCallAccepted();
            }
            else {
                gatewayConn.videoChatProcessor.sendRemoteCallRejected();
                UtilsJava.showSnackbar(context, getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.video_chat_invalid_permissions), Snackbar.LENGTH_LONG, R.color.Red);
            }
        }
        else if(requestCode == Applet.REQUEST_BLUETOOTH_LOCATION) {
            // Either permission is enough to send the quick dashboard info; the system grant state
            // is checked, not grantResults.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                gatewayConn.sendQuickDashboardInfo();
        }
        else if(requestCode == Applet.REQUEST_READ_WRITE_PERMISSION_FTP) {
            // After the storage request for remote file transfer, the drive list is rebuilt and
            // sent to the gateway only when it is not empty, whatever the grant result.
            String drives=gatewayConn.ftpProcessor.listOfDrives(this,true);

            if(!drives.isEmpty()) {
                gatewayConn.writer.sendMessage(PacketTypes.PCKT_LIST_DRIVES, drives.getBytes());
            }
        }
        else if(requestCode==Applet.REQUEST_READ_WRITE_PERMISSION_FILE_MANAGER) {
            // Reopens the file manager only if access was granted and the request came from
            // showFtp, which set showFiles.
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED && showFiles) {
                showFtp(showFilesFile);
            }
        }
    }

    /**
     * Chat and voip are restyled only while visible. The root, the wait panel and the two status
     * texts switch between black with white text and white with dark gray text.
     */
    private void setTheme(boolean darkTheme) {
        if(chat.isVisible())
            chat.setTheme(darkTheme);

        if(darkTheme) {
            clRoot.setBackgroundColor(ContextCompat.getColor(this,R.color.Black));
            llWait.setBackgroundColor(ContextCompat.getColor(this,R.color.Black));

            tvConnectionState.setTextColor(ContextCompat.getColor(this,R.color.White));
            tvPlaceInQueuePosition.setTextColor(ContextCompat.getColor(this,R.color.White));
        }
        else {
            clRoot.setBackgroundColor(ContextCompat.getColor(this,R.color.White));
            llWait.setBackgroundColor(ContextCompat.getColor(this,R.color.White));

            tvConnectionState.setTextColor(ContextCompat.getColor(this,R.color.DarkGray));
            tvPlaceInQueuePosition.setTextColor(ContextCompat.getColor(this,R.color.DarkGray));
        }

        if(voip.isVisible())
            voip.setTheme(darkTheme);
    }

    private void getServerSettings() {
        BALog.WriteToLog("[Applet] getServerSettings");

        // The request carries the stored server unique id (empty if none), fixed lang and version
        // values, and Android flags.
        AsyncHttpClient client=new BAAsyncHttpClient(((Activity)context));
        RequestParams params=new RequestParams();
        params.add("ServerUniqueID",getSharedPreferences("serverSettings",Context.MODE_PRIVATE).getString("serverUniqueID",""));
        params.add("lang","en");
        params.add("Version","3.0");
        params.put("isAndroid","1");
        params.put("os","android");

        // Three outcomes end in the same non-cancelable dialog whose Ok button finishes the
        // activity: a null body, a parsed success of "false", or an HTTP failure. Only the
        // remaining case starts the session.
        client.post(WSDefs.getTechWsURL(region)+ "getserversettings.php",params,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                BALog.WriteToLog("[Applet] getServerSettings - onSuccess");

                if(responseString==null) {
                    BALog.WriteToLog("[Applet] getServerSettings - null response");
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false) ? R.style.AlertDialogDark : R.style.AlertDialogLight);
                    builder.setCancelable(false);
                    builder.setTitle(getResources().getString(R.string.not_internet_available_title));
                    builder.setMessage(getResources().getString(R.string.not_internet_available));
                    builder.setPositiveButton("Ok", (dialogInterface, i) -> {
                        finish();
                        dialogInterface.dismiss();
                    });
                    builder.show();
                }
                else {
                    // success is compared with the string "false", so any other value, including
                    // an empty one, continues as success.
                    ServerSettings serverSettings = XmlProcessor.ParseServerSettings(responseString);

                    if (serverSettings.success.equals("false")) {
                        BALog.WriteToLog("[Applet] getServerSettings - No succes");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false) ? R.style.AlertDialogDark : R.style.AlertDialogLight);
                        builder.setCancelable(false);
                        builder.setTitle(getResources().getString(R.string.not_internet_available_title));
                        builder.setMessage(getResources().getString(R.string.not_internet_available));
                        builder.setPositiveButton("Ok", (dialogInterface, i) -> {
                            finish();
                            dialogInterface.dismiss();
                        });
                        builder.show();
                    }
                    else {
                        BALog.WriteToLog("[Applet] getServerSettings - Succes");
                        // The connection reads these when the technician side asks for them
                        getSharedPreferences("serverSettings", Context.MODE_PRIVATE).edit().putInt("connection_auth_type", serverSettings.connection_auth_type).putString("ba_pass", serverSettings.ba_pass)
                                .putBoolean("require_local_user_authorization", serverSettings.require_local_user_authorization).apply();

                        // The loading overlay fades in over 500 ms and becomes clickable, so it
                        // takes touches meant for the views beneath it.
                        rrLoading.animate().alpha(1f).setDuration(500);
                        rrLoading.setClickable(true);

                        // The session id comes from the "supportrequestid" entry in the
                        // serverSettings preferences, or is empty when that entry is absent.
                        tvSessionID.setText(getString(R.string.session_id) + " " + getSharedPreferences("serverSettings", Context.MODE_PRIVATE).getString("supportrequestid", ""));

                        // The logo is fetched on a plain thread because Android forbids network
                        // access on the main thread; showWelcome posts the image back to the UI
                        // thread.
                        new Thread(() -> showWelcome(serverSettings.companylogourl)).start();

                        // The gateway connection starts right away, without waiting for the logo.
                        startSession();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                BALog.WriteToLog("[Applet] getServerSettings - onFailure - "+responseString+ " - "+throwable.getLocalizedMessage());
                AlertDialog.Builder builder=new AlertDialog.Builder(context, getSharedPreferences("appSettings",Context.MODE_PRIVATE).getBoolean("darkTheme",false)? R.style.AlertDialogDark:R.style.AlertDialogLight);
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.not_internet_available_title));
                builder.setMessage(getResources().getString(R.string.not_internet_available));
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * The binder is cast to the service's LocalBinder, so the service runs in this process. It
     * receives this activity, and run() is called on a new thread so its work stays off the main
     * thread that delivers this callback.
     */
    public ServiceConnection mConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BALog.WriteToLog("[Applet] onServiceConnected - mConnection");

            ScreencastServiceForeground.LocalBinder binderBridge=(ScreencastServiceForeground.LocalBinder) iBinder;
            screencastServiceForeground=binderBridge.getService();
            screencastServiceForeground.setApplet((Applet)context);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    screencastServiceForeground.run();
                }
            }).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs; screencastServiceForeground keeps its last reference.
            BALog.WriteToLog("[Applet] onServiceDisconnected - mConnection");
        }
    };

    public void startSession() {
        BALog.WriteToLog("[Applet] startSession");

        SharedPreferences pref_settings=getSharedPreferences("serverSettings",Context.MODE_PRIVATE);

        // Server id, password, gateway address and port come from the serverSettings preferences.
        // The port defaults to "0", and Integer.parseInt throws NumberFormatException if the
        // stored value is not a number.
        gatewayConn =new BAGWTCPCom(this);
        gatewayConn.initWithServerID(pref_settings.getString("serverid",""),pref_settings.getString("serverpasswd",""));
        gatewayConn.connectToGW(pref_settings.getString("gatewayip",""),Integer.parseInt(pref_settings.getString("gatewaytcpport","0")));
    }

    private void showWelcome(String companyLogoUrl) {
        BALog.WriteToLog("[Applet] showWelcome");

        try {
            URL logo_url = new URL(companyLogoUrl);
            Bitmap bitmap_img;
            // try-with-resources closes the stream even if decoding throws.
            try (InputStream logo_stream = logo_url.openConnection().getInputStream()) {
                bitmap_img = BitmapFactory.decodeStream(logo_stream);
            }

            runOnUiThread(() -> ivLogo.setImageDrawable(new BitmapDrawable(getResources(),bitmap_img)));
        }
        catch (Exception ex) {
            // Any failure, such as a malformed URL or a network error, leaves the logo empty
            // instead of failing the welcome screen.
            BALog.WriteToLog("[Applet] - showWelcome - Exception: "+ex.getLocalizedMessage());
            runOnUiThread(() -> ivLogo.setImageDrawable(null));
        }
    }

    public void showChat() {
        // Wrapped in runOnUiThread so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llWait.animate().alpha(0f).setDuration(500).start();
                // The 500 ms delay matches the fade, so the wait panel turns GONE only after it
                // has fully faded. The chat is then shown if it is still attached, or added to
                // flChat with a back stack entry.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llWait.setVisibility(View.GONE);
                        if(chat.isAdded()) {
                            // commitAllowingStateLoss does not throw after the state has been
                            // saved, at the cost of the change possibly being lost on restore.
                            getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).show(chat).commitAllowingStateLoss();
                        }
                        else
                            getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).addToBackStack(null).add(R.id.flChat, chat, chat.getTag()).commitAllowingStateLoss();
                    }
                }, 500);
            }
        });
    }

    public void hideChat(boolean showLoading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With showLoading true, the wait panel that showChat faded out comes back.
                if(showLoading) {
                    llWait.animate().alpha(1f).setDuration(500).start();
                    llWait.setVisibility(View.VISIBLE);
                }

                // The chat is removed rather than hidden, so showChat adds it again through its
                // add branch.
                if(chat.isAdded())
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).remove(chat).commitAllowingStateLoss();
            }
        });
    }

    public void showVideoChatFragment() {
        // The commit runs immediately, so the fragment is attached and isVisible is current before
        // invalidateOptionsMenu rebuilds the menu that onCreateOptionsMenu hides for video chat.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(android.R.id.content, videoChatFragment).commitNowAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

        getSupportActionBar().hide();
        invalidateOptionsMenu();
    }

    public void hideVideoChatFragment() {
        // executePendingTransactions runs the queued removal now, so the menu rebuild sees the
        // fragment gone.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).remove(videoChatFragment).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

        getSupportActionBar().show();
        invalidateOptionsMenu();
    }

    private void showFtp() {
        showFtp(null);
    }

    private void showFtp(File file) {
        // Only the write permission is checked, but both read and write are requested. The
        // requested folder is saved so the permission callback can retry with it.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            showFiles=true;
            showFilesFile=file;
            ActivityCompat.requestPermissions(((Activity)context),new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},Applet.REQUEST_READ_WRITE_PERMISSION_FILE_MANAGER);
        }
        else {
            showFiles=false;
            showFilesFile=null;
            // A new FTP fragment is built on each open; the ftp field points to the latest one,
            // which hideFtp and onBackPressed use.
            ftp=new FTP();
            ftp.setActivity(this);
            ftp.allowShare(true);
            // The start path is applied only when it is not a regular file, meaning a folder or a
            // path that does not exist; the default showFtp() passes null and keeps the FTP
            // default.
            if(file!=null && !file.isFile())
                ftp.setStartFilePath(file);

            ftp.setOnCloseListener(new OnCloseListener() {
                @Override
                public void onClose() {
                    hideFtp();
                }
            });

            ftp.setOnUploadListener(new OnUploadListener() {
                @Override
                public void onUpload(String filePath) {
                    // The uploaded file's path reaches the gateway as a hidden system chat
                    // message.
                    gatewayConn.writer.sendMessage(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE, filePath);
                }
            });

            getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(android.R.id.content, ftp).commitNowAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();

            getSupportActionBar().hide();
            invalidateOptionsMenu();
        }
    }

    public void hideFtp() {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).remove(ftp).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

        getSupportActionBar().show();
        invalidateOptionsMenu();
    }

    public void showVideoChatFloatingWindow() {
        // The floating window replaces the full-screen fragment; onResume reopens the fragment
        // when the window sets setFullscreen.
        hideVideoChatFragment();
        videoChatWindow =new VideoChatWindow(this);
        videoChatWindow.show();
    }

    public void showVoip() {
        BALog.WriteToLog("[Applet] showVoip");
        // The guard stops the VoIP dialog from being shown twice while it is already on screen.
        if(!voip.isVisible())
            voip.show(getSupportFragmentManager(),"Voip");
    }

    public void startCamera(String monitorID) {
        BALog.WriteToLog("[Applet] startCamera");

        // A new camera fragment is created for the given monitor on each start. stopCamera removes
        // the instance held here, so calls must alternate start and stop.
        camera2BasicFragment=Camera2BasicFragment.newInstance(this,monitorID);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).addToBackStack(null).add(R.id.cameraContainer,camera2BasicFragment).commitAllowingStateLoss();
        invalidateOptionsMenu();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Container visibility is changed on the UI thread, so startCamera can be called
                // from any thread.
                findViewById(R.id.cameraContainer).setVisibility(View.VISIBLE);
            }
        });
    }

    public void stopCamera() {
        BALog.WriteToLog("[Applet] stopCamera");

        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).remove(camera2BasicFragment).commitAllowingStateLoss();

        invalidateOptionsMenu();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty container is hidden so it no longer takes up the screen.
                findViewById(R.id.cameraContainer).setVisibility(View.GONE);
            }
        });
    }

    public void startScreenCapture() {
        BALog.WriteToLog("[Applet] startScreenCapture");

        try {
            // The projection manager is looked up once and cached until stopScreenCapture clears
            // it.
            if (mMediaProjectionManager == null)
                mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            // Any exception from the lookup or the activity launch is only logged, and no capture
            // starts.
            if (mMediaProjectionManager != null)
                startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), Applet.REQUEST_BLUETOOTH_LOCATION);
        }
        catch (Exception ex) {
            BALog.WriteToLog("[Applet] startScreenCapture - Exception: "+ex.getLocalizedMessage());
        }
    }

    public void stopScreenCapture() {
        BALog.WriteToLog("[Applet] stopScreenCapture");

        try {
            // Clearing the manager makes the next startScreenCapture fetch it again. The unbind
            // sits in the try block because unbinding a connection that is not bound throws, and
            // the catch only logs it.
            if (mMediaProjectionManager != null) {
                mMediaProjectionManager = null;
            }

            if (mConnection != null) {
                unbindService(mConnection);
            }
        }
        catch (Exception ex) {
            BALog.WriteToLog("[Applet] stopScreenCapture - Exception: "+ex.getLocalizedMessage());
        }
    }
}
