/*
 * Runs the device side of a remote session that goes through a gateway. It keeps the device's IP
 * list registered with a web service, opens a TCP socket to the gateway and answers the gateway's
 * text-line SOPEN/SAUTH exchange. After the gateway replies "200 CONNECTED", TCPWriter and
 * TCPReader threads carry packets, and the public process methods run the handshake in order:
 * hello, stage 1, stage 2, session start and ready. Keys, salts, the challenge and answerMode are
 * fields shared by those steps. The die, reconnecting and tryReconnect flags, shared by three
 * threads, decide whether a drop reconnects or shuts down.
 */
package com.britedor.baseapplet.connection;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.LocalApprovalDialog;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.connection.encryption.Base64;
import com.britedor.baseapplet.connection.encryption.HMACSHA256;
import com.britedor.baseapplet.connection.encryption.PBKDF2HMACSHA256;
import com.britedor.baseapplet.connection.encryption.SecureString;
import com.britedor.baseapplet.connection.encryption.TMD5;
import com.britedor.baseapplet.connection.encryption.TRC4Crypt;
import com.britedor.baseapplet.connection.modules.ChatProcessor;
import com.britedor.baseapplet.connection.modules.CommandLineProcessor;
import com.britedor.baseapplet.connection.modules.FtpProcessor;
import com.britedor.baseapplet.connection.modules.LaserPointerProcessor;
import com.britedor.baseapplet.connection.modules.RemoteDesktopProcessor;
import com.britedor.baseapplet.connection.modules.SystemInfoProcessor;
import com.britedor.baseapplet.connection.modules.VideoChatProcessor;
import com.britedor.baseapplet.connection.modules.VoipProcessor;
import com.britedor.baseapplet.connection.network.WSDefs;
import com.britedor.baseapplet.connection.structs.BAAsyncHttpClient;
import com.britedor.baseapplet.connection.structs.BASyncHttpClient;
import com.britedor.baseapplet.connection.structs.EccSignatureGenerator;
import com.britedor.baseapplet.connection.structs.MyBufferedReader;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketDecoderNew;
import com.britedor.baseapplet.connection.structs.PacketEncoderNew;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.connection.structs.PtrByteArray;
import com.britedor.baseapplet.connection.structs.PtrString;
import com.britedor.baseapplet.connection.structs.UserPrivileges;
import com.britedor.baseapplet.connection.systeminfo.MemoryInfo;
import com.britedor.baseapplet.connection.systeminfo.NetworkAdapter;
import com.britedor.baseapplet.connection.systeminfo.StorageInfo;
import com.britedor.baseapplet.connection.threads.TCPReader;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.baseapplet.utils.RootCheck;
import com.britedor.baseapplet.utils.SimpleXML;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.baseapplet.xml.ResumeData;
import com.britedor.baseapplet.xml.XmlProcessor;
import com.britedor.utils.BALog;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import java.util.Timer;
import java.util.TimerTask;

/**
 * run() is the body of the connection thread that connectToGW builds and updateIP may rebuild.
 * While a session is connected, that thread stays inside processResponse for the whole session.
 */
public class BAGWTCPCom implements Runnable {
    //region Private variables
    private final static String TAG = "BAGWTCPCom";
    /**
     * Values of the connection_auth_type preference. NO_AUTH (0) accepts the session start with no
     * password. AUTH_PASS (1) compares the PASS value sent by the viewer with the stored ba_pass.
     */
    private final static int AUTH_PASS = 1;
    private final static int NO_AUTH = 0;
    /**
     * Failed password attempts allowed before processStartSession answers TOO_MANY_RETRIES.
     * loginTries is only ever incremented in this class, so the count carries across reconnects of
     * the same instance.
     */
    private final static int MAX_LOGIN_TRIES = 3;
    /**
     * Pause in milliseconds between IP updates. 150000 ms is two and a half minutes, and the same
     * sleep paces the update thread's check of die.
     */
    private final static long UPDATE_IP_TIMER = 150000;
    private int loginTries;
    /**
     * Set only by validateChallenge after a matching answer. processStage1Response and
     * writeStage1ValidationResponse read it, so it is null until a challenge has been answered
     * correctly.
     */
    private UserPrivileges userPrivileges;

    private Socket clientSocket;
    /**
     * Salt strings of the form "base64:number", created in writeStage1ValidationResponse when
     * answerMode is 2 or more. vss keys the packet decoder's HMAC and ass keys the encoder's. Both
     * stay null in older modes, which skips the HMAC setup.
     */
    private String vss;
    private String ass;

    /**
     * Read from VIEWER_UID in processReady, but only on the path where no local approval is
     * required.
     */
    private String sessionViewerUID;

    private String gatewayip;
    private int gatewaytcpport;

    public final Applet applet;
    /**
     * in and inBytes wrap the same socket input stream. readLine reads gateway text lines through
     * inBytes, and TCPReader later receives that same buffered inBytes. Any bytes already buffered
     * during SOPEN therefore stay available to the packet reader.
     */
    private MyBufferedReader in;
    private BufferedInputStream inBytes;
    private BufferedOutputStream out;

    /**
     * Recreated on every CONNECTED reply. Stage 1 sets their HMAC keys and turnOnEncryption sets
     * their cipher keys, so each new connection starts them with no keys.
     */
    private PacketEncoderNew packetEncoder;
    private PacketDecoderNew packetDecoder;

    /**
     * Connection thread. A Java thread can be started only once, so updateIP replaces a terminated
     * one before calling start.
     */
    private Thread conn;

    /**
     * serverID and serverPassword come from initWithServerID. serverSessionID is a random
     * 32-character string that is part of every SOPEN line.
     */
    private String serverID;
    private String serverPassword;
    private String serverSessionID;

    /**
     * Ensures turnOnEncryption runs once per connection. processResponse clears it before opening
     * a new socket, so the next session start sets keys again.
     */
    private boolean encryptionIsOn;
    //endregion

    //region Public variables
    public ChatProcessor chatProcessor;
    public LaserPointerProcessor laserPointerProcessor;
    public VideoChatProcessor videoChatProcessor;
    public RemoteDesktopProcessor remoteDesktopProcessor;
    public FtpProcessor ftpProcessor;
    public CommandLineProcessor commandLineProcessor;
    public SystemInfoProcessor systemInfoProcessor;
    public VoipProcessor voipProcessor;

    public TCPWriter writer;
    private TCPReader reader;
    /**
     * Set only in cleanUpAndDie when no reconnect is under way. It ends the IP update loop and the
     * keep-alive loop in processResponse, and it makes readLine return "closed" immediately.
     */
    public volatile boolean die;
    /**
     * startSession clears it. socketClosed reads it to hide the chat instead of adding the
     * dropped-connection message and loading overlay.
     */
    public volatile boolean isPause;
    /**
     * While set, socketClosed skips the dropped-connection message and overlay. The startSession
     * timer clears it once a reconnect completes.
     */
    public volatile boolean isDisconnect;
    /**
     * True from a dropped connection until the startSession timer of the next session runs. While
     * it is set, updateIP calls are skipped and cleanUpAndDie leaves die false.
     */
    public volatile boolean reconnecting;
    /**
     * Reconnect request, polled once a second by the loop in processResponse. socketClosed clears
     * it during teardown and restores it afterwards.
     */
    public volatile boolean tryReconnect;
    /**
     * Created in processReady when local approval is required. It repeats WAITING to the viewer
     * while the approval dialog is open.
     */
    public Timer localAcceptTimer;
    public String username;
    /**
     * sessionEnding lets socketClosed act once until processResponse clears it for a reconnect.
     * sessionEndedByTech forces endSession and blocks the reconnect. endSession marks the session
     * as finished.
     */
    public boolean sessionEnding;
    public boolean endSession;
    public boolean sessionEndedByTech;
    /**
     * Challenge sent in the hello reply. validateChallenge checks the viewer's answer against it,
     * and decryptSessionRequest derives its key from it. A second hello replaces it.
     */
    private String localChallenge;
    private String remoteSessionSeedKey;
    private String localSessionSeedKey;
    /**
     * Derived by genSessionEncryptKey from the local and the remote seed strings. turnOnEncryption
     * gives the local key to the encoder and the remote key to the decoder.
     */
    private byte[] remoteEncryptionKey;
    private byte[] localEncryptionKey;
    private String sessionMode;
    private String sessionID;
    private String sessionToken;
    private String sessionUsername = "";
    /**
     * Handshake level read from ANSWER_MODE in stage 1. At 2 or more, key derivation uses PBKDF2,
     * the session ciphers use AES and the answer uses HMAC-SHA256. Lower values, including the
     * default 0, use RC4 and MD5.
     */
    private int answerMode;
    /**
     * Filled by getDerivedPasswd only when a 64-byte answer is checked at answerMode 2 or more.
     * Once set, every key step uses it in place of the serverPassword bytes.
     */
    private byte[] derivedPassword;
    /**
     * Salt sent in the hello reply and parsed again by getDerivedPasswd. It must therefore exist
     * before a stage 1 packet with a 64-byte answer arrives.
     */
    private String passwdSaltString;
    private int remoteAESKeySize;
    private boolean remoteSupportsAES;
    private boolean AESHMACSupported;
    private String remoteViewerVersion;
    private String requestID;
    //endregion

    //region Constructor
    public BAGWTCPCom(Applet applet) {
        this.applet = applet;
    }
    //endregion

    //region onCreate/onPause/onRestart
    public void initWithServerID(String serverID, String serverPassword) {
        BALog.WriteToLog("[BAGWTCPCom] initWithServerID");
        this.serverID = serverID;
        this.serverPassword = serverPassword;

        // A new random session string on each init. Reconnects reuse the same value because SOPEN
        // reads this field.
        serverSessionID = Utils.GenRandomString(32);
    }

    /**
     * Only builds the connection thread and starts the IP update thread. The socket is opened
     * later, when an updateIP reply reports the IP as updated and starts this thread.
     */
    public void connectToGW(String gatewayip, int gatewaytcpport) {
        BALog.WriteToLog("[" + TAG + "] connectToGW");
        this.gatewayip = gatewayip;
        this.gatewaytcpport = gatewaytcpport;

        conn = new Thread(this, "BAGWTCPCom");
        startUpdateIP();
    }

    @SuppressWarnings("SameParameterValue")
    public void onBackPressed(boolean isRadioButtonChecked) {
        BALog.WriteToLog("[" + TAG + "] onBackPressed");
        if (isRadioButtonChecked){//close without alert
            // The close notice goes out only while the connection thread runs. socketClosed and
            // finish follow either way, and socketClosed returns early if a teardown is already
            // under way.
            if (conn.isAlive()){
                endSession();
            }
            socketClosed();
            applet.finish();
        } else {//show close UI
            SharedPreferences sharedPrefs = applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE);

            // The dark or light dialog style follows the darkTheme flag stored in appSettings. The
            // same pattern is used for every dialog in this class.
            AlertDialog.Builder alert_box =
                    new AlertDialog.Builder(applet, sharedPrefs.getBoolean("darkTheme", false) ?
                            R.style.AlertDialogDark :
                            R.style.AlertDialogLight);
            alert_box.setCancelable(false);
            alert_box.setTitle(applet.getResources().getString(R.string.close_applet_title));
            alert_box.setMessage(applet.getResources().getString(R.string.close_applet));

            alert_box.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            alert_box.setPositiveButton(R.string.exit_string, (dialog, which) -> {
                // Exit sends the close notice only while connected, then always finishes the
                // activity.
                if (conn.isAlive()) {
                    endSession();
                } else {
                    dialog.dismiss();
                }
                applet.finish();
            });
            // End session is offered only while connected and after startSession has built the
            // processors. It ends the session but leaves the app open.
            if (conn.isAlive() && remoteDesktopProcessor != null){
                alert_box.setNeutralButton(R.string.endsession_string, (dialog, which) -> {
                    if (conn.isAlive()) {
                        endSession();
                    }
                });
            }

            alert_box.show();
        }
    }
    //endregion

    //region Socket Methods
    @Override
    public void run() {
        BALog.WriteToLog("[" + TAG + "] - run");
        startSocket();
    }

    /**
     * Opens the gateway socket and runs SOPEN on the calling thread. That thread then stays in
     * processResponse while the session is connected.
     */
    private void startSocket(){
        BALog.WriteToLog("[" + TAG + "] - startSocket - Reconnect: " + reconnecting);
        try {
            clientSocket = new Socket(gatewayip,gatewaytcpport);
            // Relative preferences: bandwidth highest, latency next, connection time lowest.
            clientSocket.setPerformancePreferences(0,1,2);
            // With linger on, close() blocks up to 5 seconds while unsent data is delivered.
            clientSocket.setSoLinger(true, 5);
            // 0x18 sets the IP type-of-service low-delay (0x10) and high-throughput (0x08) bits.
            clientSocket.setTrafficClass(0x18);
            inBytes = new BufferedInputStream(clientSocket.getInputStream());
            in = new MyBufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            out = new BufferedOutputStream(clientSocket.getOutputStream());

            // Polls in 100 ms steps so that SOPEN is written only on a connected socket.
            while(!clientSocket.isConnected()){
                BALog.WriteToLog("[" + TAG + "] - startSocket - Socket not connected");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    BALog.WriteToLog("[" + TAG + "] - startSocket - Exception: " + e.getLocalizedMessage());
                }
            }

            SOPEN();
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - startSocket - General Exception: " + e.getLocalizedMessage());
            // A retry happens only when the exception has a message. Each such failure waits 10
            // seconds and calls startSocket again. An exception with a null message ends the
            // connection thread without a retry.
            if (e.getLocalizedMessage() != null){
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException x) {
                    BALog.WriteToLog("[" + TAG + "] - startSocket - Reconnect Exception: " + e.getLocalizedMessage());
                }
                startSocket();
            }
        }
    }

    /**
     * Tears down one connection. A session ended by the technician never reconnects. Otherwise a
     * pending reconnect shows the dropped-connection state, the socket closes, processors and
     * threads are stopped, and the reconnect request is raised again for processResponse.
     */
    public void socketClosed(){
        BALog.WriteToLog("[" + TAG + "] - socketClosed - Try reconnect: " + tryReconnect);
        try {
            // Repeated calls do nothing until processResponse clears sessionEnding before opening
            // the next socket.
            if(sessionEnding){
                return;
            }

            sessionEnding = true;

            // A technician-ended session turns the reconnect request off and marks the session
            // ended. The rest of the teardown then runs as a final shutdown.
            if(sessionEndedByTech){
                tryReconnect = false;
                endSession = true;
            }

            // processResponse's loop reconnects on tryReconnect: raise it only once the old threads are gone
            boolean reconnect = tryReconnect;
            tryReconnect = false;
            if(reconnect){
                // Setting reconnecting before cleanUpAndDie keeps die false. The IP thread and the
                // keep-alive loop therefore survive the teardown.
                reconnecting = true;
                // A paused app only hides the chat. An active, not deliberately disconnected app
                // also gets the dropped message and the loading overlay, faded in over 500 ms and
                // made clickable to block input.
                if(isPause){
                    applet.hideChat(true);
                }
                if(!isDisconnect && !isPause){
                    if(chatProcessor != null){
                        chatProcessor.addMessage(applet.getString(R.string.connection_dropped));
                    }

                    applet.runOnUiThread(new Runnable() {
                        public void run() {
                            applet.rrLoading.animate().alpha(1.0f).setDuration(500);
                            applet.rrLoading.setClickable(true);
                        }
                    });
                }
            }
            // Closing the socket first makes any read still blocked on it fail, before the reader
            // is told to stop.
            clientSocket.close();
            cleanUpAndDie();
            tryReconnect = reconnect;
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - socketClosed - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region Session Methods
    private void endSession(){
        BALog.WriteToLog("[" + TAG + "] - endSession");
        try {
            if(writer!=null){
                writer.sendMessage(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE,("<"+"APPLET_CLOSED_BY_CLIENT>TRUE</"+"APPLET_CLOSED_BY_CLIENT>").getBytes());
                // Flushing pushes the notice out before the caller goes on to finish the activity.
                writer.flush();
            } else {
                sendSessionLogout();
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - endSession - Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Marks the session as over and drops any reconnect state. The two chat notices appear only if
     * startSession has already created the chat processor.
     */
    public void endSessionConfirm(){
        BALog.WriteToLog("[" + TAG + "] - endSessionConfirm");
        endSession = true;
        reconnecting = false;
        if(chatProcessor != null){
            chatProcessor.addMessage(applet.getString(R.string.the_session_is_over));
            chatProcessor.addMessage(applet.getString(R.string.you_can_close_applet));
        }
    }

    /**
     * Posts the stored server unique ID to the logout endpoint. Success and failure both call
     * endSessionConfirm, so local state ends even when the call fails.
     */
    private void sendSessionLogout(){
        BALog.WriteToLog("[" + TAG + "] - sendSessionLogout");
        AsyncHttpClient client = new BAAsyncHttpClient(applet);
        RequestParams params = new RequestParams();
        params.add("ServerUniqueID", applet.getSharedPreferences("serverSettings", Context.MODE_PRIVATE).getString("serverUniqueID", ""));
        params.add("lang", "en");
        params.add("Version", "3.0");
        params.put("isAndroid", "1");
        params.put("os", "android");
        // Requests give up after 20000 ms, that is 20 seconds.
        client.setTimeout(20000);
        client.post(WSDefs.getTechWsURL(applet.region) + WSDefs.LOGOUT, params,
                new TextHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        BALog.WriteToLog("[" + TAG + "] - sendSessionLogout - onSuccess");

                        if (responseString==null){
                            BALog.WriteToLog("[" + TAG + "] - sendSessionLogout - null response");
                        } else {
                            // The success value is only logged; the outcome does not change what
                            // happens next.
                            String result=SimpleXML.Extract(responseString, "success");
                            BALog.WriteToLog("[" + TAG + "] - sendSessionLogout - Success: " + result);
                        }
                        endSessionConfirm();
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                        BALog.WriteToLog("[" + TAG + "] - sendSessionLogout - onFailure - " + responseString + " - " + error.getLocalizedMessage());
                        endSessionConfirm();
                    }
                });
    }
    //endregion

    //region CleanUpAndDie
    private void cleanUpAndDie(){
        // Stops the session parts in order: media and pointer processors, a 50 ms pause, the
        // reader and writer they send through, then chat and the file-transfer view. On a final
        // shutdown it also ends the background loops and clears notifications. Exceptions are
        // logged and stop the remaining steps.
        BALog.WriteToLog("[" + TAG + "] - cleanUpAndDie");
        try {
            if(videoChatProcessor != null){ videoChatProcessor.cleanUpAndDie(); }
            if(remoteDesktopProcessor != null){ remoteDesktopProcessor.cleanUpAndDie(); }
            if(laserPointerProcessor != null){ laserPointerProcessor.cleanUpAndDie(); }
            if(voipProcessor != null){ voipProcessor.cleanUpAndDie(); }

            // The short pause sits between stopping the processors and stopping the writer they
            // were given.
            Thread.sleep(50);

            if(reader!=null){ reader.CleanUpAndDie(); }
            if(writer!=null){ writer.CleanUpAndDie(); }
            applet.chat.cleanUpAndDie();

            // The file-transfer view is hidden and the menu rebuilt on the UI thread, because this
            // method runs on whichever thread called socketClosed.
            if(applet.ftp!=null && applet.ftp.isVisible()){
                applet.runOnUiThread(new Runnable() {
                    public void run() {
                        applet.hideFtp();
                        applet.invalidateOptionsMenu();
                    }
                });
            }

            // Only a final shutdown sets die and clears notifications. During a reconnect, the IP
            // update thread and the keep-alive loop keep running.
            if(!reconnecting){
                die=true;

                NotificationManager mNotificationManager = (NotificationManager) applet.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from Android O (API 26), so deleting one is
                // skipped below that. Cancelling notification 1 works on every level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager.deleteNotificationChannel("chat_channel");
                }
                mNotificationManager.cancel(1);

                // The mandatory survey URL opens once. Clearing the field stops a later shutdown
                // from opening it again.
                if(!applet.mandatorySurvey.isEmpty()){
                    Utils.browseURL(applet.mandatorySurvey, applet);
                    applet.mandatorySurvey = "";
                }
            }
            Thread.sleep(50);
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - cleanUpAndDie - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region Update IP
    private void startUpdateIP(){
        // Starts one background thread that calls updateIP at once and then every UPDATE_IP_TIMER
        // ms until die. While reconnecting, the call is skipped but the loop keeps sleeping.
        BALog.WriteToLog("[" + TAG + "] startUpdateIP");
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // die is volatile, so this loop sees the value set by cleanUpAndDie on another
                // thread. It can still take up to one full sleep to exit.
                while(!die){
                    if(!reconnecting){
                        updateIP();
                    }
                    try {
                        Thread.sleep(UPDATE_IP_TIMER);
                    } catch (InterruptedException e) {
                        BALog.WriteToLog("[" + TAG + "] startUpdateIP - Thread exception");
                    }
                }

            }

        }, "UpdateIPThread");

        thread.start();
    }

    private void updateIP() {
        BALog.WriteToLog("[" + TAG + "] updateIP");
        // Without a network, nothing is posted and only the no-internet snackbar is shown.
        if (Utils.isNetworkConnected(applet)){
            ArrayList<String> addresses = Utils.getIPAddress(true);
            RequestParams params = new RequestParams();

            // Addresses are numbered from zero: two addresses give IPAddr0, IPAddr1 and IPCount
            // "2".
            int i = 0;
            for(String address:addresses){
                params.put("IPAddr"+i, address);
                i++;
            }
            params.put("ServerUniqueID",
                    applet.getSharedPreferences("serverSettings", Context.MODE_PRIVATE).getString("serverUniqueID",""));
            params.put("onlinetime", "0");
            params.put("IPCount", String.valueOf(addresses.size()));
            params.put("lang", "en");
            params.put("Version", "3.99.99");
            params.put("isAndroid", "1");
            params.put("os", "android");

            AsyncHttpClient client = new BASyncHttpClient(applet);
            client.post(WSDefs.getTechWsURL(applet.region) + WSDefs.UPDATE_IP, params, new TextHttpResponseHandler() {
                @Override
                public void setCharset(String charSet) {
                    super.setCharset("ISO-8859-15");
                }

                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    BALog.WriteToLog("[" + TAG + "] updateIP - onSuccess");
                    // Only an updated reply can start the connection. Later updates while the
                    // thread is alive only refresh the registration.
                    if (XmlProcessor.ParseUpdateIPResponse(responseString).isUpdated()) {
                        BALog.WriteToLog("[" + TAG + "] updateIP - onSuccess - Updated");
                        // Starts the connection when it is not running and shutdown has not begun.
                        // A new thread is started as is. A terminated one is replaced first,
                        // because starting it again would throw.
                        if(!conn.isAlive()&&!die){
                            BALog.WriteToLog("[" + TAG + "] updateIP - onSuccess - Updated - Start connection");
                            if(conn.getState() == Thread.State.TERMINATED){
                                conn = new Thread(BAGWTCPCom.this, "BAGWTCPCom");
                            }
                            conn.start();
                        }
                    } else {
                        BALog.WriteToLog("[" + TAG + "] updateIP - Not updated");
                    }
                }

                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    BALog.WriteToLog("[" + TAG + "] updateIP - onFailure - " + responseString);
                    // The red snackbar attaches to the activity's content view. The same message
                    // is shown when the request fails and when no network is connected.
                    Snackbar snackbar = Snackbar.make(applet.getWindow().getDecorView().findViewById(android.R.id.content), applet.getString(R.string.not_internet_available), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(applet.getApplicationContext(), R.color.Red));
                    snackbar.show();
                }
            });
        } else {
            BALog.WriteToLog("[" + TAG + "] updateIP - Network not connected");

            Snackbar snackbar = Snackbar.make(applet.getWindow().getDecorView().findViewById(android.R.id.content), applet.getString(R.string.not_internet_available), Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(applet.getApplicationContext(), R.color.Red));
            snackbar.show();
        }
    }
    //endregion

    //region SOPEN
    private void SOPEN() {
        // Sends the gateway open line and passes the first reply to processResponse. An empty
        // reply is treated as no connectivity and ends in a dialog that finishes the app.
        BALog.WriteToLog("[" + TAG + "] SOPEN");

        // Example: serverID "A1" and session "xyz" give "SOPEN A1 xyz\n". With a stored
        // agentSignSid "s" and port 443, the line becomes "SOPEN A1 xyz 443 SSIGN s\n".
        String sopenText = "SOPEN "+serverID+" "+serverSessionID+"\n";

        SharedPreferences sp = applet.getSharedPreferences("serverSettings", Context.MODE_PRIVATE);
        String sign_sid = sp.getString("agentSignSid", "");
        if(!sign_sid.isEmpty()) {
            sopenText = "SOPEN "+serverID+" "+serverSessionID+" "+gatewaytcpport+" SSIGN "+sp.getString("agentSignSid", "")+"\n";
        }

        String response = readLine(sopenText);

        // readLine returns "" only when nothing arrived before its countdown ended. "closed" from
        // die or an exception goes to processResponse instead.
        if(!response.isEmpty()){
            processResponse(response);
        } else {
            applet.runOnUiThread(new Runnable() {
                public void run() {
                    SharedPreferences sharedPrefs = applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE);

                    AlertDialog.Builder alert_box =
                            new AlertDialog.Builder(applet, sharedPrefs.getBoolean("darkTheme", false) ?
                                    R.style.AlertDialogDark :
                                    R.style.AlertDialogLight);
                    alert_box.setTitle(applet.getString(R.string.not_internet_available_title));
                    alert_box.setMessage(applet.getString(R.string.not_internet_available));
                    alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            applet.finish();
                            dialog.dismiss();
                        }
                    });

                    alert_box.show();
                }
            });
        }
    }

    /**
     * Handles one gateway status line. Each branch either reads the next line itself, hands over
     * to authentication, becomes the long-lived loop of a connected session, or reopens the
     * socket. Calls therefore nest on the connection thread.
     */
    private void processResponse(String gwResponse) {
        BALog.WriteToLog("[" + TAG + "] - processResponse");
        // On "200 WAIT" the gateway holds the socket. resumeServer's synchronous HTTP call
        // finishes first, then the next line is awaited without sending anything.
        if (gwResponse.equals("200 WAIT")) {
            resumeServer();

            processResponse(readLine(""));
        } else if (gwResponse.contains("401 AUTH_REQ_CHLNG")) {
            BALog.WriteToLog("[" + TAG + "] - SOPEN - Auth requires");
            handleGWAuthenticationChallengeResponse(gwResponse);
        } else if (gwResponse.equals("200 CONNECTED "+serverID)) {
            //successfully joined server open thread
            BALog.WriteToLog("[" + TAG + "] - processResponse - CONNECTED");

            // A fresh encoder and decoder per connection, so no keys from a previous session
            // remain.
            packetEncoder = new PacketEncoderNew();
            packetDecoder = new PacketDecoderNew();

            // The writer is created first because TCPReader is handed it.
            writer = new TCPWriter(out, packetEncoder, this);
            Thread writerThread = new Thread(writer, "TCPWriter");
            writerThread.start();


            reader = new TCPReader(inBytes ,packetDecoder, this, writer);
            Thread readerThread = new Thread(reader, "TCPReader");
            readerThread.start();

            // Keeps the connection thread alive, checking once a second, until die. A raised
            // tryReconnect clears encryption and the sessionEnding guard, then opens a new socket
            // from inside this loop.
            while(!die){
                //loop while things are still alive
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    BALog.WriteToLog("[" + TAG + "] processResponse - Keep alive thread exception: " + e.getLocalizedMessage());
                }

                if (tryReconnect){
                    BALog.WriteToLog("[" + TAG + "] - processResponse - tryReconnect: " + tryReconnect);
                    tryReconnect = false;
                    // Cleared so processStartSession sets keys on the new encoder and decoder of
                    // the next connection.
                    encryptionIsOn = false;
                    sessionEnding = false;
                    startSocket();
                }
            }
        } else if (gwResponse.equals("closed") || gwResponse.equals("")) {
            //GW is no longer alive
            try {
                // On "closed" or an empty line, only the output stream is closed, and the
                // connection thread returns from processResponse.
                out.close();
            } catch (IOException e) {
                BALog.WriteToLog("[" + TAG + "] processResponse - Close exception: " + e.getLocalizedMessage());
            }
        } else {
            //retry the connection after 10 seconds, on a new socket
            try {
                // Any other reply, such as an error status, closes this socket, waits 10 seconds
                // and opens a new one.
                clientSocket.close();
                Thread.sleep(10000);
            } catch (InterruptedException | IOException e) {
                BALog.WriteToLog("[" + TAG + "] processResponse - Reconnect time thread exception: " + e.getLocalizedMessage());
            }
            startSocket();
        }
    }

    /**
     * Uses the third space-separated token as the gateway challenge and signs it with the stored
     * agentPrivateKey. The signature goes back through SAUTH. With fewer than three tokens, an
     * empty token or a null signature, nothing is sent and the connection thread returns.
     */
    private void handleGWAuthenticationChallengeResponse(String gatewayResponse) {
        BALog.WriteToLog("[" + TAG + "] handleGWAuthenticationChallengeResponse");
        try {
            // The reply is split again for every use. "401 AUTH_REQ_CHLNG abc" gives three tokens,
            // so index 2 is "abc".
            if (gatewayResponse.split(" ").length >= 3) {
                String gw_challenge = gatewayResponse.split(" ")[2];

                if (!gw_challenge.isEmpty()) {
                    SharedPreferences sp = applet.getSharedPreferences("serverSettings", Context.MODE_PRIVATE);
                    String signedChallenge = EccSignatureGenerator.GenerateHexSignatureWithBase64PrivateKey(sp.getString("agentPrivateKey",""), gw_challenge);

                    if(signedChallenge!=null) {
                        SAUTH(signedChallenge);
                    }
                } else {
                    BALog.WriteToLog("[" + TAG + "] - handleGWAuthenticationChallengeResponse - Missing gateway challenge");
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - handleGWAuthenticationChallengeResponse - Unexpected number of arguments - Count: " + gatewayResponse.split(" ").length);
            }
        } catch(Exception e) {
            BALog.WriteToLog("[" + TAG + "] - handleGWAuthenticationChallengeResponse - Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends the signed challenge with the stored agent public key and its signature on one line.
     * The gateway's reply, such as CONNECTED, then goes back through processResponse.
     */
    private void SAUTH(String challenge) {
        BALog.WriteToLog("[" + TAG + "] - SAUTH");

        SharedPreferences sp = applet.getSharedPreferences("serverSettings", Context.MODE_PRIVATE);
        String agentPublicKey = sp.getString("agentPublicKey","");
        String agentPublicKeySign = sp.getString("agentPublicKeySign","");

        // Example: challenge "c1", key "k" and signature "s" give "SAUTH c1 k s\n".
        String response=readLine("SAUTH "+challenge+" "+agentPublicKey+" "+agentPublicKeySign+"\n");

        processResponse(response);
    }
    //endregion

    private void resumeServer(){
        // Asks the web service to resume this server while the gateway waits. The client is
        // synchronous, so these handlers run on the connection thread before processResponse reads
        // the next line.
        BALog.WriteToLog("[" + TAG + "] resumeServer");

        RequestParams requestParams = new RequestParams();
        requestParams.add("ServerUniqueID", applet.getSharedPreferences("serverSettings", Context.MODE_PRIVATE).getString("serverUniqueID", ""));
        requestParams.add("lang", "en");
        requestParams.add("Version", "3.0");
        requestParams.put("isAndroid", "1");
        requestParams.put("os", "android");


        SyncHttpClient client = new BASyncHttpClient(applet);
        client.setTimeout(20000);
        // Null replies, a resumed value other than "1", and request failures all show the
        // no-internet dialog. Its Ok button finishes the app.
        client.post(WSDefs.getTechWsURL(applet.region) + WSDefs.RESUME_SERVER, requestParams,
                new TextHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        BALog.WriteToLog("[Applet] resumeServer - onSuccess");

                        if (responseString==null){
                            BALog.WriteToLog("[Applet] resumeServer - null response");

                            //write error to user & exit
                            //no connection to WS
                            applet.runOnUiThread(new Runnable() {
                                public void run() {
                                    SharedPreferences sharedPrefs = applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE);

                                    AlertDialog.Builder alert_box =
                                            new AlertDialog.Builder(applet, sharedPrefs.getBoolean("darkTheme", false) ?
                                                    R.style.AlertDialogDark :
                                                    R.style.AlertDialogLight);
                                    alert_box.setTitle(applet.getString(R.string.not_internet_available_title));
                                    alert_box.setMessage(applet.getString(R.string.not_internet_available));
                                    alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            applet.finish();
                                            dialog.dismiss();
                                        }
                                    });

                                    alert_box.show();
                                }
                            });
                        } else {
                            ResumeData resumeData = XmlProcessor.ParseResumeData(responseString);

                            // "1" means resumed. The loading overlay is hidden here only when not
                            // reconnecting, because after a reconnect the startSession timer hides
                            // it.
                            if(resumeData.resumed.equals("1")) {//server has been resumed

                                //remove resume overlay
                                if(!reconnecting){
                                    applet.runOnUiThread(new Runnable() {
                                        public void run() {
                                            applet.rrLoading.animate().alpha(0.0f).setDuration(500);
                                            applet.rrLoading.setClickable(false);
                                            applet.chat.enableInput();
                                        }
                                    });
                                }

                                //if show_queue is included show place in queue count
                                if(!resumeData.show_queue_position.isEmpty()){
                                    applet.runOnUiThread(new Runnable() {
                                        public void run() {
                                            applet.tvPlaceInQueuePosition.setText(resumeData.show_queue_position);
                                            applet.tvPlaceInQueuePosition.setVisibility(View.VISIBLE);
                                            applet.tvPlaceInQueue.setVisibility(View.VISIBLE);
                                        }
                                    });


                                } else if(!resumeData.status_check_url.isEmpty()) {//if show_queue is NOT included request the queue position

                                    requestQueuePosition(resumeData.status_check_url);

                                } else {//hide the queue position
                                    applet.runOnUiThread(new Runnable() {
                                        public void run() {
                                            applet.tvPlaceInQueuePosition.setVisibility(View.GONE);
                                            applet.tvPlaceInQueue.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } else {//write error to user & exit server has failed to resume
                                applet.runOnUiThread(new Runnable() {
                                    public void run() {
                                        SharedPreferences sharedPrefs = applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE);

                                        AlertDialog.Builder alert_box =
                                                new AlertDialog.Builder(applet, sharedPrefs.getBoolean("darkTheme", false) ?
                                                        R.style.AlertDialogDark :
                                                        R.style.AlertDialogLight);
                                        alert_box.setTitle(applet.getString(R.string.not_internet_available_title));
                                        alert_box.setMessage(applet.getString(R.string.not_internet_available));
                                        alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                applet.finish();
                                                dialog.dismiss();
                                            }
                                        });

                                        alert_box.show();
                                    }
                                });
                            }
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                        BALog.WriteToLog("[Applet] resumeServer - onFailure - " + responseString + " - " + error.getLocalizedMessage());
                        applet.runOnUiThread(new Runnable() {
                            public void run() {
                                SharedPreferences sharedPrefs = applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE);

                                AlertDialog.Builder alert_box =
                                        new AlertDialog.Builder(applet, sharedPrefs.getBoolean("darkTheme", false) ?
                                                R.style.AlertDialogDark :
                                                R.style.AlertDialogLight);
                                alert_box.setTitle(applet.getString(R.string.not_internet_available_title));
                                alert_box.setMessage(applet.getString(R.string.not_internet_available));
                                alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        applet.finish();
                                        dialog.dismiss();
                                    }
                                });

                                alert_box.show();
                            }
                        });
                    }
                });
    }

    /**
     * Fetches the queue position from a path relative to the regional service URL. A reply with a
     * result node shows that value. A null reply, a missing node or a failure hides both queue
     * views.
     */
    private void requestQueuePosition(String url){
        BALog.WriteToLog("[" + TAG + "] requestQueuePosition");

        RequestParams requestParams = new RequestParams();
        requestParams.add("lang", "en");
        requestParams.add("Version", "3.0");
        requestParams.put("isAndroid", "1");
        requestParams.put("os", "android");

        SyncHttpClient client = new BASyncHttpClient(applet);
        client.setTimeout(20000);
        client.post(WSDefs.getTechWsURL(applet.region) + url, requestParams,
                new TextHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        BALog.WriteToLog("[Applet] requestQueuePosition - onSuccess");

                        if (responseString==null) {
                            BALog.WriteToLog("[Applet] requestQueuePosition - null response");
                            applet.runOnUiThread(new Runnable() {
                                public void run() {
                                    applet.tvPlaceInQueuePosition.setVisibility(View.GONE);
                                    applet.tvPlaceInQueue.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            if(SimpleXML.FindVariable(responseString, "result")) {
                                applet.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Extract runs inside the UI runnable, so the text is
                                        // parsed when the UI thread gets to it.
                                        applet.tvPlaceInQueuePosition.setText(SimpleXML.Extract(responseString, "result"));
                                        applet.tvPlaceInQueuePosition.setVisibility(View.VISIBLE);
                                        applet.tvPlaceInQueue.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                applet.runOnUiThread(new Runnable() {
                                    public void run() {
                                        applet.tvPlaceInQueuePosition.setVisibility(View.GONE);
                                        applet.tvPlaceInQueue.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                        BALog.WriteToLog("[Applet] requestQueuePosition - onFailure - " + responseString + " - " + error.getLocalizedMessage());

                        applet.runOnUiThread(new Runnable() {
                            public void run() {
                                applet.tvPlaceInQueuePosition.setVisibility(View.GONE);
                                applet.tvPlaceInQueue.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    //region HELLO
    public void processHELLOPacket(PacketDecoded packet) {
        // Answers a hello packet with a new challenge and a new password salt, both kept in fields
        // for stage 1. A second hello replaces them. An empty packet or one without a hello node
        // gets no reply.
        BALog.WriteToLog("[" + TAG + "] - processHELLOPacket");
        try {
            //Parse the packet and then generate challenge and send it back

            String content = new String(packet.content);

            if(!content.isEmpty()){
                if (SimpleXML.FindVariable(content, "hello")){
                    // The challenge must be stored before writeChallengeResponse reads it into the
                    // reply.
                    localChallenge = generateLoginChallenge();
                    content = writeChallengeResponse();
                    writer.sendMessage(PacketTypes.PACKET_AUTH_HELLO,content.getBytes());//hello response
                } else {
                    BALog.WriteToLog("[" + TAG + "] - processHELLOPacket - Hello not found");
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - processHELLOPacket - Hello is empty");
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - processHELLOPacket - Exception: " + e.getLocalizedMessage());
        }
    }

    private String generateLoginChallenge() {
        // Builds the login challenge from 242 characters drawn from the 62-symbol set, with a
        // 14-digit timestamp inserted at a random point. An empty string comes back on any
        // exception, and validateChallenge then rejects every answer.
        BALog.WriteToLog("[" + TAG + "] - generateLoginChallenge");
        try {
            int floatingSpacePos, i;
            char randomChar;
            String goodCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            StringBuilder builder = new StringBuilder(256);
            SecureRandom rnd = new SecureRandom();

            // nextInt(243) gives 0..242. The yyyyMMddHHmmss timestamp goes in just before the
            // random character at that index, so a draw of 0 puts it first.
            floatingSpacePos = rnd.nextInt(243);
            for(i = 0; i < 256 - 14; i++){
                if(i == floatingSpacePos){
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date now = new Date();
                    String strDate = sdfDate.format(now);
                    builder.append(strDate);
                }
                randomChar = goodCharacters.charAt(rnd.nextInt(62));
                builder.append(randomChar);
            }
            return builder.toString();
        } catch (Exception e){
            BALog.WriteToLog("[" + TAG + "] - generateLoginChallenge - Exception: " + e.getLocalizedMessage());
            return "";
        }
    }

    private String writeChallengeResponse() {
        // Builds the hello reply: the challenge, the serverID, a fixed rfv of "1" and a new
        // password salt. The salt is also kept in passwdSaltString for getDerivedPasswd.
        BALog.WriteToLog("[" + TAG + "] - writeChallengeResponse");
        SimpleXML listing = new SimpleXML();

        listing.addHeader();
        listing.addNode("response");
        listing.addEmptyNode("hello");
        listing.addNodeValue("challenge", localChallenge);
        listing.addNodeValue("sid", serverID);
        listing.addNodeValue("rfv", "1" );

        // 64 random bytes encode to 88 Base64 characters ending in "==", which become "--". The
        // number after the colon is 0..19999, and getDerivedPasswd adds 20000 to it to get the
        // iteration count.
        byte[] saltString = new byte[64];
        SecureRandom saltRandom = new SecureRandom();
        saltRandom.nextBytes(saltString);
        passwdSaltString = Base64.encodeBytes(saltString) + ":" + saltRandom.nextInt(20000);
        passwdSaltString = passwdSaltString.replace("=", "-");
        listing.addNodeValue("salt", passwdSaltString);

        listing.closeNode("response");
        return listing.xml;
    }
    //endregion

    //region Stage 1 Validation
    public void processStage1Response(PacketDecoded packet) {
        // Runs stage 1: it reads ANSWER_MODE, checks the answer, decrypts the session request,
        // checks the mode against the privileges, derives the local key and replies. Any failing
        // step sends <FAILED/><AUTH_FAILURE/>. Afterwards the HMAC keys are set whenever
        // answerMode and both salts allow it.
        BALog.WriteToLog("[" + TAG + "] - processStage1Response");
        try {
            String content = new String(packet.content);
            String responseXML;

            if(!content.isEmpty()){
                if (SimpleXML.FindVariable(content, "ANSWER")) {
                    // ANSWER_MODE must be read before validateChallenge, because it chooses
                    // between the HMAC and MD5 answer and the cipher used by the later steps.
                    // Without the node, the previous value stays.
                    if (SimpleXML.FindVariable(content, "ANSWER_MODE"))
                        answerMode = Integer.parseInt(SimpleXML.Extract(content, "ANSWER_MODE"));
                    if(validateChallenge(SimpleXML.Extract(content, "ANSWER"))){
                        if (SimpleXML.FindVariable(content, "SESSION_REQ")) {
                            if(decryptSessionRequest(SimpleXML.Extract(content, "SESSION_REQ"))){
                                // Chat and smAuthCheck need no privilege. Remote desktop, file
                                // transfer, file share and the user manager mode each need the
                                // matching privilege flag.
                                boolean isValidSession =
                                        (sessionMode.equals("smRemoteDesktop") &&
                                                (userPrivileges.getRemotedekstop_allowed())) ||
                                                sessionMode.equals("smChat") ||
                                                (sessionMode.equals("smFileTransfer") &&
                                                        (userPrivileges.getFiletransfer_allowed())) ||
                                                (sessionMode.equals("smFileShare") &&
                                                        (userPrivileges.getFiletransfer_allowed())) ||
                                                (sessionMode.equals("UserManager") &&
                                                        (userPrivileges.getManageusers_allowed())) ||
                                                sessionMode.equals("smAuthCheck");

                                if(isValidSession){
                                    // A 256-character seed meets genSessionEncryptKey's minimum of
                                    // 256 seed bytes in mode 2 and above. It is also what
                                    // writeStage1ValidationResponse encrypts into the session
                                    // node.
                                    localSessionSeedKey = Utils.GenRandomString(256);
                                    PtrByteArray localEncryptionKeyBArray = new PtrByteArray();
                                    // The key input is "username:" plus the derived password when
                                    // one exists, otherwise the raw server password bytes. Every
                                    // later derivation must choose the same way.
                                    if(genSessionEncryptKey(sessionUsername.getBytes(),
                                            derivedPassword == null ? serverPassword.getBytes() : derivedPassword,
                                            localSessionSeedKey.getBytes(),
                                            localEncryptionKeyBArray)) {
                                        localEncryptionKey = localEncryptionKeyBArray.value;

                                        // A 64-character ID is a 14-digit timestamp plus 50 random
                                        // characters. It is stored under sessionid in the
                                        // crashCrusher preferences and keys the stage 2 session
                                        // seed.
                                        sessionID = generateSessionID(64);

                                        SharedPreferences sp = applet.getSharedPreferences("crashCrusher", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor edit = sp.edit();
                                        edit.putString("sessionid", sessionID);
                                        edit.apply();

                                        responseXML = writeStage1ValidationResponse();
                                    } else {
                                        //error generating key
                                        BALog.WriteToLog("[" + TAG + "] - processStage1Response - Generate session error");
                                        responseXML="<"+"FAILED/><"+"AUTH_FAILURE/>";
                                    }
                                } else {
                                    //error invalid session type
                                    BALog.WriteToLog("[" + TAG + "] - processStage1Response - Invalid session type");
                                    responseXML="<"+"FAILED/><"+"AUTH_FAILURE/>";
                                }
                            } else {
                                //error decoding session
                                BALog.WriteToLog("[" + TAG + "] - processStage1Response - Error decrypting session");
                                responseXML="<"+"FAILED/><"+"AUTH_FAILURE/>";
                            }
                        } else {
                            BALog.WriteToLog("[" + TAG + "] - processStage1Response - Session not found");
                            responseXML="<"+"FAILED/><"+"AUTH_FAILURE/>";
                        }
                    } else {
                        BALog.WriteToLog("[" + TAG + "] - processStage1Response - Error validating");
                        responseXML="<"+"FAILED/><"+"AUTH_FAILURE/>";
                    }
                } else {
                    BALog.WriteToLog("[" + TAG + "] - processStage1Response - Answer not found");
                    responseXML="<"+"FAILED/><"+"AUTH_FAILURE/>";
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - processStage1Response - No content");
                responseXML="<"+"FAILED/><"+"AUTH_FAILURE/>";
            }

            // The reply is queued before the HMAC keys below are set.
            writer.sendMessage(PacketTypes.PACKET_AUTH_STAGE1,responseXML.getBytes());//stage 1 validation

            // ass and vss exist only once writeStage1ValidationResponse has run in mode 2 or
            // above. The iteration count is the salt's number plus 20000, so ":731" gives 20731.
            if (answerMode >= 2 && (ass != null & vss != null) ) {
                //Set HMACKeys for packets
                PtrByteArray keyD = new PtrByteArray();
                PtrString saltright = new PtrString();
                if(parseSaltString(vss,keyD,saltright)) {
                    // vss keys the decoder and ass the encoder. Both strings were also sent inside
                    // the encrypted sessioninfo.
                    packetDecoder.setHMACKeyFromMasterKey(serverPassword.getBytes(), keyD, Integer.parseInt(saltright.value)+20000);
                }
                PtrByteArray keyE = new PtrByteArray();
                PtrString saltrightE = new PtrString();
                if(parseSaltString(ass,keyE,saltrightE)) {
                    packetEncoder.setHMACKeyFromMasterKey(serverPassword.getBytes(), keyE, Integer.parseInt(saltrightE.value)+20000);
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - processStage1Response - Invalid parameters to parse");
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - processStage1Response - Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Decode the remote challenge and compare it with our local challenge with the given password.
     * If they match set this sessions user privileges.
     * @return True if success, false otherwise.
     */
    private boolean validateChallenge(String remoteChallenge){
        BALog.WriteToLog("[" + TAG + "] - validateChallenge");
        String answerHash;

        try {
            // The encoded answer must be 1 to 127 characters. Any '-' is turned back into '='
            // padding before decoding.
            if ((remoteChallenge.length() > 0) && (remoteChallenge.length() < 128)) {
                if (localChallenge.length() > 0) {
                    if(serverPassword.length()>0) {
                        byte[] decodedChallenge = Base64.decode(remoteChallenge.replace("-","="));
                        UserPrivileges emptyUserPrivileges = new UserPrivileges();

                        // A 32-byte answer is read as a 32-character MD5 hex digest of
                        // "challenge:Administrator:password".
                        if(decodedChallenge.length == 32) {
                            String remoteDigest = new String(decodedChallenge);

                            if (remoteDigest.length() == 32) {
                                // The privilege set is fixed: remote desktop with keyboard and
                                // mouse, no file transfer, read-write and no home lock. The
                                // one-day expiry is never consulted, because the account is
                                // permanent and the check short-circuits.
                                emptyUserPrivileges.setUsername("Administrator");
                                emptyUserPrivileges.setPassword("5F5BE5582511DB05A3A7447EBBE1CAB4");
                                emptyUserPrivileges.setFullname("Administrator account");
                                emptyUserPrivileges.setDisable(false);
                                emptyUserPrivileges.setPermanent_account(true);
                                Calendar thing = Calendar.getInstance();
                                thing.add(Calendar.SECOND, 24 * 60 * 60);//add 1 day
                                emptyUserPrivileges.setExpiration_date(thing);
                                emptyUserPrivileges.setGuestaccount(false);
                                emptyUserPrivileges.setRemotedekstop_allowed(true);
                                emptyUserPrivileges.getRmOptions().setKeyboardAllowed("true");
                                emptyUserPrivileges.getRmOptions().setMouseAllowed("true");
                                emptyUserPrivileges.setFiletransfer_allowed(false);
                                emptyUserPrivileges.getFileOptions().setReadOnly("false");
                                emptyUserPrivileges.getFileOptions().setReadAndWrite("true");
                                emptyUserPrivileges.getFileOptions().setLockInHome("false");
                                emptyUserPrivileges.getFileOptions().setHomeFolder("");
                                emptyUserPrivileges.getFileOptions().getCreateFileShare();

                                if (!emptyUserPrivileges.getDisable()) {
                                    if ((emptyUserPrivileges.getPermanent_account()) || (emptyUserPrivileges.getExpiration_date().compareTo(Calendar.getInstance()) != -1)) {
                                        answerHash = Utils.MD5(localChallenge + ":" + emptyUserPrivileges.getUsername() + ":" + serverPassword);
                                        // The digest is lowercased before an exact comparison, so
                                        // only a lowercase answerHash matches.
                                        if (answerHash.equals(remoteDigest.toLowerCase())) {
                                            sessionUsername = emptyUserPrivileges.getUsername();
                                            // The accepted privileges are copied field by field
                                            // into a new object, which becomes userPrivileges.
                                            // sessionUsername also becomes "Administrator" for all
                                            // later key derivations.
                                            UserPrivileges currentUser = new UserPrivileges();
                                            currentUser.setUsername(emptyUserPrivileges.getUsername());
                                            currentUser.setPassword(emptyUserPrivileges.getPassword());
                                            currentUser.setFullname(emptyUserPrivileges.getFullname());
                                            currentUser.setDisable(emptyUserPrivileges.getDisable());
                                            currentUser.setPermanent_account(emptyUserPrivileges.getPermanent_account());
                                            currentUser.setGuestaccount(emptyUserPrivileges.getGuestaccount());
                                            currentUser.setRemotedekstop_allowed(emptyUserPrivileges.getRemotedekstop_allowed());
                                            currentUser.getRmOptions().setKeyboardAllowed(emptyUserPrivileges.getRmOptions().getKeyboardAllowed());
                                            currentUser.getRmOptions().setMouseAllowed(emptyUserPrivileges.getRmOptions().getMouseAllowed());
                                            currentUser.setFiletransfer_allowed(emptyUserPrivileges.getFiletransfer_allowed());
                                            currentUser.getFileOptions().setReadOnly(emptyUserPrivileges.getFileOptions().getReadOnly());
                                            currentUser.getFileOptions().setReadAndWrite(emptyUserPrivileges.getFileOptions().getReadAndWrite());
                                            currentUser.getFileOptions().setLockInHome(emptyUserPrivileges.getFileOptions().getLockInHome());
                                            currentUser.getFileOptions().setHomeFolder(emptyUserPrivileges.getFileOptions().getHomeFolder());
                                            currentUser.getFileOptions().setCreateFileShare(emptyUserPrivileges.getFileOptions().getCreateFileShare());

                                            userPrivileges = currentUser;

                                            return true;
                                        } else {
                                            BALog.WriteToLog("[" + TAG + "] - validateChallenge - Local different from remote");
                                        }
                                    } else {
                                        BALog.WriteToLog("[" + TAG + "] - validateChallenge - No user rights");
                                    }
                                } else {
                                    BALog.WriteToLog("[" + TAG + "] - validateChallenge - Disabled privileges");
                                }
                            } else {
                                BALog.WriteToLog("[" + TAG + "] - validateChallenge - Decoded remote challenge wrong size");
                            }
                        } else {
                            // A 64-byte answer is read as a 64-character hex string. This path
                            // also requires the server password to be 32 characters long.
                            if (decodedChallenge.length == 64) {
                                answerHash="";
                                String remoteDigest = new String(decodedChallenge);
                                if (serverPassword.length() == 32) {
                                    emptyUserPrivileges.setUsername("Administrator");
                                    emptyUserPrivileges.setPassword("5F5BE5582511DB05A3A7447EBBE1CAB4");
                                    emptyUserPrivileges.setFullname("Administrator account");
                                    emptyUserPrivileges.setDisable(false);
                                    emptyUserPrivileges.setPermanent_account(true);
                                    Calendar thing = Calendar.getInstance();
                                    thing.add(Calendar.SECOND, 24 * 60 * 60);//add 1 day
                                    emptyUserPrivileges.setExpiration_date(thing);
                                    emptyUserPrivileges.setGuestaccount(false);
                                    emptyUserPrivileges.setRemotedekstop_allowed(true);
                                    emptyUserPrivileges.getRmOptions().setKeyboardAllowed("true");
                                    emptyUserPrivileges.getRmOptions().setMouseAllowed("true");
                                    emptyUserPrivileges.setFiletransfer_allowed(false);
                                    emptyUserPrivileges.getFileOptions().setReadOnly("false");
                                    emptyUserPrivileges.getFileOptions().setReadAndWrite("true");
                                    emptyUserPrivileges.getFileOptions().setLockInHome("false");
                                    emptyUserPrivileges.getFileOptions().setHomeFolder("");
                                    emptyUserPrivileges.getFileOptions().getCreateFileShare();

                                    if (!emptyUserPrivileges.getDisable()) {
                                        if ((emptyUserPrivileges.getPermanent_account()) || (emptyUserPrivileges.getExpiration_date().compareTo(Calendar.getInstance()) != -1)) {
                                            // In mode 2 and above, the answer is HMAC-SHA256 keyed
                                            // with the challenge over "Administrator:" plus the
                                            // derived password bytes. Below that, it is the same
                                            // MD5 string as the 32-byte path.
                                            if(answerMode >= 2){
                                                if (getDerivedPasswd()){
                                                    byte[] usernameb = emptyUserPrivileges.getUsername().getBytes();
                                                    byte[] text = new byte[usernameb.length + 1 + derivedPassword.length];
                                                    System.arraycopy(usernameb, 0, text, 0, usernameb.length);
                                                    System.arraycopy(":".getBytes(), 0, text, usernameb.length, 1);
                                                    System.arraycopy(derivedPassword, 0, text, usernameb.length +1, derivedPassword.length);
                                                    answerHash = HMACSHA256.HMAC_SHA256_String(localChallenge.getBytes(), text);
                                                } else {
                                                    BALog.WriteToLog("[" + TAG + "] - validateChallenge - No derived password");
                                                }
                                            } else {
                                                answerHash=Utils.MD5(localChallenge + ":" + emptyUserPrivileges.getUsername() + ":" + serverPassword);
                                            }

                                            // Compared case-insensitively here. If no derived
                                            // password could be made, answerHash stays "" and
                                            // cannot match a 64-character digest.
                                            if (answerHash.equalsIgnoreCase(remoteDigest)) {
                                                sessionUsername = emptyUserPrivileges.getUsername();
                                                UserPrivileges currentUser = new UserPrivileges();
                                                currentUser.setUsername(emptyUserPrivileges.getUsername());
                                                currentUser.setPassword(emptyUserPrivileges.getPassword());
                                                currentUser.setFullname(emptyUserPrivileges.getFullname());
                                                currentUser.setDisable(emptyUserPrivileges.getDisable());
                                                currentUser.setPermanent_account(emptyUserPrivileges.getPermanent_account());
                                                currentUser.setGuestaccount(emptyUserPrivileges.getGuestaccount());
                                                currentUser.setRemotedekstop_allowed(emptyUserPrivileges.getRemotedekstop_allowed());
                                                currentUser.getRmOptions().setKeyboardAllowed(emptyUserPrivileges.getRmOptions().getKeyboardAllowed());
                                                currentUser.getRmOptions().setMouseAllowed(emptyUserPrivileges.getRmOptions().getMouseAllowed());
                                                currentUser.setFiletransfer_allowed(emptyUserPrivileges.getFiletransfer_allowed());
                                                currentUser.getFileOptions().setReadOnly(emptyUserPrivileges.getFileOptions().getReadOnly());
                                                currentUser.getFileOptions().setReadAndWrite(emptyUserPrivileges.getFileOptions().getReadAndWrite());
                                                currentUser.getFileOptions().setLockInHome(emptyUserPrivileges.getFileOptions().getLockInHome());
                                                currentUser.getFileOptions().setHomeFolder(emptyUserPrivileges.getFileOptions().getHomeFolder());
                                                currentUser.getFileOptions().setCreateFileShare(emptyUserPrivileges.getFileOptions().getCreateFileShare());

                                                userPrivileges = currentUser;

                                                return true;
                                            } else {
                                                BALog.WriteToLog("[" + TAG + "] - validateChallenge - Local different from remote 2");
                                            }
                                        } else {
                                            BALog.WriteToLog("[" + TAG + "] - validateChallenge - No user rights 2");
                                        }
                                    } else {
                                        BALog.WriteToLog("[" + TAG + "] - validateChallenge - Disabled privileges 2");
                                    }
                                } else {
                                    BALog.WriteToLog("[" + TAG + "] - validateChallenge - Decoded remote challenge wrong size 2");
                                }
                            } else {
                                BALog.WriteToLog("[" + TAG + "] - validateChallenge - Wrong challenge size");
                            }
                        }
                    } else {
                        BALog.WriteToLog("[" + TAG + "] - validateChallenge - No server password");
                    }
                } else {
                    BALog.WriteToLog("[" + TAG + "] - validateChallenge - Error with challenge size");
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - validateChallenge - Error with challenge size");
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - validateChallenge - Exception: " + e.getLocalizedMessage());
        }
        return false;
    }

    private boolean decryptSessionRequest(String content) {
        // Decrypts the SESSION_REQ with a key built from the local challenge, the username and the
        // password, using AES from mode 2 and RC4 below. The MODE node is then mapped to
        // sessionMode. It returns false if the data does not load.
        BALog.WriteToLog("[" + TAG + "] - decryptSessionRequest");
        byte[] keyDigest = genKeyDigest(localChallenge, sessionUsername,
                derivedPassword == null ? serverPassword.getBytes() : derivedPassword);
        boolean decrypted = false;
        SecureString sessionData = new SecureString(keyDigest, answerMode >= 2 ? SecureString.ssCipherAES : SecureString.ssCipherRC4);

        try {
            if(sessionData.LoadFromBase64(content)){
                String modeFromXML=SimpleXML.Extract(sessionData.Text,"MODE");
                // Modes chat, authcheck, usermanage, fileshare and ftp have their own values. Any
                // other MODE, including a missing one, becomes smRemoteDesktop.
                if(modeFromXML.equals("chat")) {
                    sessionMode = "smChat";
                } else{
                    if(modeFromXML.equals("authcheck")) {
                        sessionMode = "smAuthCheck";
                    } else {
                        if(modeFromXML.equals("usermanage")){
                            sessionMode = "smUserManager";
                        } else {
                            if(modeFromXML.equals("fileshare")){
                                sessionMode = "smFileShare";
                            } else {
                                if(modeFromXML.equals("ftp")){
                                    sessionMode = "smFileTransfer";
                                } else {
                                    sessionMode = "smRemoteDesktop";
                                }
                            }
                        }
                    }
                }
                decrypted = true;
            } else {
                BALog.WriteToLog("[" + TAG + "] - decryptSessionRequest - Couldn't load data from base 64...empty string");
            }
        } catch(Exception e){
            BALog.WriteToLog("[" + TAG + "] - decryptSessionRequest - Exception: " + e.getLocalizedMessage());
        }

        return decrypted;
    }
    //endregion

    //region Gen Session Keys
    public boolean genSessionEncryptKey(byte[] username, byte[] pass, byte[] sessionSeedKey, PtrByteArray key){
        // Derives a session key from "username:password" and a seed. In mode 2 and above it uses
        // PBKDF2-HMAC-SHA256, and below that it RC4-encrypts the seed with that text as the key.
        // The result goes into key.value and the method returns true on success.
        BALog.WriteToLog("[" + TAG + "] - genSessionEncryptKey");
        Boolean success = false;

        try {
            if(answerMode >= 2){
                // The array is one byte longer than "username:password", so a trailing zero byte
                // is part of the PBKDF2 input. Changing this layout changes every derived key.
                byte[] text = new byte[username.length + 1 + pass.length + 1];
                System.arraycopy(username, 0, text, 0, username.length);
                System.arraycopy(":".getBytes(), 0, text, username.length, 1);
                System.arraycopy(pass, 0, text, username.length + 1, pass.length);
                // In mode 2 and above, seeds shorter than 256 bytes are refused. The 256-character
                // local seed meets this, and a shorter remote seed fails stage 2 with KEY_FAILURE.
                if(sessionSeedKey.length >= 256) {
                    // 4096 iterations with an output length argument of 256.
                    key.value = PBKDF2HMACSHA256.PBKDF2HMACSHA256(text, sessionSeedKey, 4096, 256);
                    success = true;
                } else {
                    BALog.WriteToLog("[" + TAG + "] - genSessionEncryptKey - Invalid size");
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - genSessionEncryptKey - Old");
                byte[] text = new byte[username.length + 1 + pass.length];
                System.arraycopy(username, 0, text, 0, username.length);
                System.arraycopy(":".getBytes(), 0, text, username.length, 1);
                System.arraycopy(pass, 0, text, username.length + 1, pass.length);

                // In the older mode the key is the seed encrypted with RC4, keyed by
                // "username:password" with no trailing byte.
                key.value = new TRC4Crypt(text).RC4Crypt(sessionSeedKey);
                success = true;
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - genSessionEncryptKey - Exception: " + e.getLocalizedMessage());
        }

        return success;
    }

    private static String generateSessionID(int size) {
        // Returns a 14-digit yyyyMMddHHmmss timestamp followed by size-14 random characters from
        // the 62-symbol set. Size 64 gives 50 random characters. It returns "" if anything throws.
        BALog.WriteToLog("[" + TAG + "] - generateSessionID");
        try {
            String goodCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            StringBuilder builder = new StringBuilder(size);
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = new Date();
            String strDate = sdfDate.format(now);
            builder.append(strDate);
            char randomChar;
            SecureRandom rnd = new SecureRandom();
            //NOTE the size - 14 is because of the date.
            for (int i = 0; i < size - 14; i++) {
                randomChar = goodCharacters.charAt(rnd.nextInt(62));
                builder.append(randomChar);
            }
            return builder.toString();
        } catch (Exception e){
            BALog.WriteToLog("[" + TAG + "] - generateSessionID - Exception: " + e.getLocalizedMessage());
            return "";
        }
    }

    private String writeStage1ValidationResponse() {
        // Builds the stage 1 success reply. The local seed is encrypted under a key from
        // sessionID, and the privilege and capability XML is encrypted under the local session
        // key. In mode 2 and above it also creates the ass and vss salts that stage 1 then uses
        // for the HMAC keys.
        BALog.WriteToLog("[" + TAG + "] - writeStage1ValidationResponse");
        SimpleXML listing = new SimpleXML();
        SimpleXML sessionData = new SimpleXML();

        listing.addHeader();
        listing.addNode("response");
        listing.addEmptyNode("validated");
        listing.addNodeValue("id", sessionID);
        listing.addNodeValue("version", "5.00.00");
        listing.addNodeValue("proto_version", "5.00.00");
        listing.addNodeValue("service", "0");

        // Stage 2 derives its decryption key from the same sessionID, username and password
        // inputs.
        SecureString sessionSeed = new SecureString(genKeyDigest(sessionID, sessionUsername,
                derivedPassword == null ? serverPassword.getBytes() : derivedPassword),
                answerMode >= 2 ? SecureString.ssCipherAES : SecureString.ssCipherRC4);

        sessionSeed.SaveToString_V2(localSessionSeedKey);
        listing.addNodeValue("session", sessionSeed.GetSecureBase64Text());
        sessionData.addNodeValue("computername", (Build.MANUFACTURER + " " + Build.MODEL));
        // The false argument leaves file_transfer open, so the following options nest inside it
        // until closeNode. remote_desktop is built the same way.
        sessionData.addNodeWithAttribute("file_transfer", "value", userPrivileges.getFiletransfer_allowed().toString(), false);
        sessionData.addNodeWithAttribute("read_only", "value",userPrivileges.getFileOptions().getReadOnly(), true);
        sessionData.addNodeWithAttribute("read_write", "value", userPrivileges.getFileOptions().getReadAndWrite(), true);
        sessionData.addNodeWithAttribute("lock_in_home", "value", userPrivileges.getFileOptions().getLockInHome(), true);
        sessionData.addNodeWithAttribute("create_fileshare", "value", userPrivileges.getFileOptions().getCreateFileShare(), true);

        // With lock-in-home set, the home folder is reported as "My Home:\\" rather than the
        // stored folder.
        if(Boolean.parseBoolean(userPrivileges.getFileOptions().getLockInHome())) {
            String myHome = "My Home:\\\\";
            sessionData.addNodeWithAttribute("home_folder", "value", myHome, true);
        } else {
            sessionData.addNodeWithAttribute("home_folder", "value", userPrivileges.getFileOptions().getHomeFolder(), true);
        }

        sessionData.closeNode("file_transfer");
        sessionData.addNodeWithAttribute("remote_desktop", "value", userPrivileges.getRemotedekstop_allowed().toString(), false);
        sessionData.addNodeWithAttribute("keyboard", "value",userPrivileges.getRmOptions().getKeyboardAllowed(), true);
        sessionData.addNodeWithAttribute("mouse", "value",userPrivileges.getRmOptions().getMouseAllowed(), true);
        sessionData.closeNode("remote_desktop");
        sessionData.addNodeWithAttribute("manage_users", "value",userPrivileges.getManageusers_allowed().toString(), true);
        sessionData.addNodeValue("server_supports_quickdash", true);
        sessionData.addNodeValue("aes_supported", true);
        sessionData.addNodeValue("aes_key_size", "256");
        sessionData.addNodeValue("aes_hmac_supported",true);

        // ass and vss use the same shape as the password salt: 64 random bytes in Base64 with '='
        // replaced by '-', a colon, and a number from 0 to 19999.
        if(answerMode >= 2){
            //Add ASS string
            SecureRandom saltRandom = new SecureRandom();
            byte[] assByte = new byte[64];
            saltRandom.nextBytes(assByte);
            ass = Base64.encodeBytes(assByte) + ":" + saltRandom.nextInt(20000);
            ass = ass.replace("=", "-");
            sessionData.addNodeValue("ass", ass);

            //Add VSS string
            byte[] vssByte = new byte[64];
            saltRandom.nextBytes(vssByte);
            vss = Base64.encodeBytes(vssByte) + ":" + saltRandom.nextInt(20000);
            vss = vss.replace("=", "-");
            sessionData.addNodeValue("vss",vss);
        }

        sessionData.addNodeValue("disable_add_to_mycomputers", true);
        sessionData.addNodeValue("disable_request_admin_priv", false);
        sessionData.addNodeValue("disable_restart_shutdown", false);
        sessionData.addNodeValue("disable_port_forward", true);
        sessionData.addNodeValue("disable_file_transfer", false);
        sessionData.addNodeValue("disable_system_info_system_health", true);
        sessionData.addNodeValue("disable_system_info_drivers", true);
        sessionData.addNodeValue("disable_system_info_startup", true);
        sessionData.addNodeValue("disable_system_info_interactive_user", true);
        sessionData.addNodeValue("disable_system_info_events", true);
        sessionData.addNodeValue("disable_system_info_windows_updates", true);
        sessionData.addNodeValue("disable_safe_restart_reconnect", true);
        sessionData.addNodeValue("disable_safe_restart_reconnect_with_autologon", true);
        sessionData.addNodeValue("disable_system_shell_powershell", true);
        sessionData.addNodeValue("disable_voip", false);
        sessionData.addNodeValue("disable_blank_screen", true);
        sessionData.addNodeValue("disable_multimonitor_support", true);
        sessionData.addNodeValue("disable_rdp", true);
        sessionData.addNodeValue("disable_show_remote_cursor", true);
        sessionData.addNodeValue("disable_lock_remote_os", true);
        sessionData.addNodeValue("supports_image_flow_control", true);
        sessionData.addNodeValue("supports_extended_image_flow_control", true);
        sessionData.addNodeValue("disable_block_remote_input", true);
        sessionData.addNodeValue("is_android", true);
        sessionData.addNodeValue("is_mac", true);
        sessionData.addNodeValue("server_is_mac", false);
        sessionData.addNodeValue("server_supports_voip", true);
        sessionData.addNodeValue("supports_true_color", false);
        sessionData.addNodeValue("supports_bitmap_cache", false);
        sessionData.addNodeValue("supports_unicode_keyb_events", true);
        sessionData.addNodeValue("supports_video_chat", true);

        // This local sessionToken shadows the field of the same name, so the field is not changed
        // here.
        SecureString sessionToken = new SecureString(localEncryptionKey,
                answerMode >= 2 ? SecureString.ssCipherAES : SecureString.ssCipherRC4);
        sessionToken.SaveToString_V2(sessionData.xml);
        listing.addNodeValue("sessioninfo", sessionToken.GetSecureBase64Text());

        listing.closeNode("response");
        return listing.xml;
    }
    //endregion

    //region Stage2 Validation
    private boolean parseSaltString(String saltstring, PtrByteArray key, PtrString saltright)
    {
        // Splits "base64:number" at the colon, decodes the left side after turning '-' back into
        // '=', and stores the right side as text. It returns true only when there are exactly two
        // parts and the right side parses to a positive integer. Zero gives false, even though key
        // and saltright are already filled.
        BALog.WriteToLog("[" + TAG + "] - parseSaltString");
        boolean rightsalt;
        rightsalt = false;
        String[] saltLeftRight;
        try {
            saltLeftRight = saltstring.split(":");

            if (saltLeftRight.length == 2) {
                key.value = Base64.decode(saltLeftRight[0].replace("-", "="));
                saltright.value = saltLeftRight[1];

                if ((Integer.parseInt(saltLeftRight[1]) > 0))
                    rightsalt = true;

            } else {
                BALog.WriteToLog("[" + TAG + "] - parseSaltString - Invalid");
            }
        } catch(Exception e){
            BALog.WriteToLog("[" + TAG + "] - parseSaltString - Exceptiom: " + e.getLocalizedMessage());
        }
        return rightsalt;
    }

    private boolean getDerivedPasswd() {
        // Derives the password with PBKDF2-HMAC-SHA256 from the server password and the hello
        // salt. The iteration count is the salt's number plus 20000, so "…:150" gives 20150, and
        // the length argument is 32. It returns false if the salt does not parse.
        boolean success = false;
        PtrByteArray key = new PtrByteArray();
        PtrString salt = new PtrString();
        if (parseSaltString(passwdSaltString, key, salt)) {
            derivedPassword = PBKDF2HMACSHA256.PBKDF2HMACSHA256(serverPassword.getBytes(), key.value, Integer.parseInt(salt.value) + 20000, 32);
            success = true;
        } else {
            BALog.WriteToLog("[" + TAG + "] - getDerivedPasswd - Error parsing");
        }
        return success;
    }

    private byte[] genKeyDigest(String seed, String user, byte[] pass){
        // Builds the key for the encrypted session strings. Mode 2 and above uses PBKDF2 with the
        // seed as salt. Older modes use the TMD5 digest of "seed:user:pass", returned as the bytes
        // of its digest string. On an exception it returns an empty array.
        byte[] key = new byte[0];
        try {
            if(answerMode >= 2){//New key V2
                BALog.WriteToLog("[" + TAG + "] - genKeyDigest");
                byte[] userBytes = user.getBytes();
                // As in genSessionEncryptKey, one spare zero byte ends the "user:pass" input.
                byte[] text = new byte[userBytes.length + 1 + pass.length + 1];
                System.arraycopy(userBytes, 0, text, 0, userBytes.length);
                System.arraycopy(":".getBytes(), 0, text, userBytes.length, 1);
                System.arraycopy(pass, 0, text, userBytes.length + 1, pass.length);
                // 1024 iterations here, compared with 4096 for the session encryption keys.
                key = PBKDF2HMACSHA256.PBKDF2HMACSHA256(text, seed.getBytes(), 1024, 256);
            } else {//Old key
                BALog.WriteToLog("[" + TAG + "] - genKeyDigest - Old");
                byte[] userBytes = user.getBytes();
                byte[] seedBytes = seed.getBytes();
                // Example layout: seed "s", user "u" and password "p" hash the bytes "s:u:p".
                byte[] text = new byte[seedBytes.length + 1 + userBytes.length + 1 + pass.length];
                System.arraycopy(seedBytes, 0, text, 0, seedBytes.length);
                System.arraycopy(":".getBytes(), 0, text, seedBytes.length, 1);
                System.arraycopy(userBytes, 0, text, seedBytes.length + 1, userBytes.length);
                System.arraycopy(":".getBytes(), 0, text, seedBytes.length + 1 + userBytes.length, 1);
                System.arraycopy(pass, 0, text, seedBytes.length + 1 + userBytes.length + 1, pass.length);
                TMD5 md = new TMD5();
                md.HashBuffer(text);
                key = md.DigestArray().getBytes();
            }
        } catch (Exception e){
            BALog.WriteToLog("[" + TAG + "] - genKeyDigest - Exception: " + e.getLocalizedMessage());
        }

        return key;
    }

    public void processStage2Response(PacketDecoded packet){
        // Runs stage 2: it decrypts the remote seed from SESSION with the sessionID-based key,
        // derives the remote encryption key and reads the extra settings. It replies <OK/>,
        // <FAILED/><KEY_FAILURE/> or <FAILED/><INVALID/>.
        BALog.WriteToLog("[" + TAG + "] - processStage2Response");
        try {
            String responseXML;
            String content = new String(packet.content);
            if(!content.isEmpty()){
                if (SimpleXML.FindVariable(content, "SESSION")){
                    byte[] keyDigest = genKeyDigest(sessionID, sessionUsername,
                            derivedPassword == null ? serverPassword.getBytes() : derivedPassword);
                    SecureString sessionData = new SecureString(keyDigest,
                            answerMode >= 2 ? SecureString.ssCipherAES : SecureString.ssCipherRC4);

                    // Cleared first so that a failed decrypt cannot reuse a seed from an earlier
                    // session.
                    remoteSessionSeedKey = null;
                    if(sessionData.LoadFromBase64(SimpleXML.Extract(content, "SESSION"))){
                        remoteSessionSeedKey = sessionData.Text;
                    }
                    PtrByteArray remoteEncryptionKeyBArray = new PtrByteArray();

                    if(remoteSessionSeedKey != null && genSessionEncryptKey(sessionUsername.getBytes(),
                            derivedPassword == null ? serverPassword.getBytes() : derivedPassword,
                            remoteSessionSeedKey.getBytes(), remoteEncryptionKeyBArray)) {
                        remoteEncryptionKey = remoteEncryptionKeyBArray.value;
                        //Call function to pull other settings from session seed
                        findAndDecodeExtraSessionSettings(content);
                        responseXML = "<" + "OK/>";
                    } else {
                        BALog.WriteToLog("[" + TAG + "] - processStage2Response - Key failure");
                        responseXML = "<" + "FAILED/><" + "KEY_FAILURE/>";
                    }
                } else {
                    BALog.WriteToLog("[" + TAG + "] - processStage2Response - No session");
                    responseXML="<"+"FAILED/><"+"INVALID/>";
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - processStage2Response - No content");
                responseXML="<"+"FAILED/><"+"INVALID/>";
            }

            writer.sendMessage(PacketTypes.PACKET_AUTH_STAGE2, responseXML.getBytes());//stage 2 validation
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - processStage1Response - Exception: " + e.getLocalizedMessage());
        }
    }

    //From the session seed we decode specific paramaters needed to access different settings
    private void findAndDecodeExtraSessionSettings(String sessionData){
        // Decrypts the PARAMS node with a key derived from the remote seed. It reads AES support,
        // key size, viewer version and request ID, keeping earlier values for any node that is
        // missing. The AES flag and key size chosen here decide the cipher in turnOnEncryption.
        BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings");
        try {
            String sessionPackage = SimpleXML.Extract(sessionData, "PARAMS");
            byte[] keyDigest = genKeyDigest(remoteSessionSeedKey, sessionUsername,
                    derivedPassword == null ? serverPassword.getBytes() : derivedPassword);
            SecureString sessionInfo = new SecureString(keyDigest,
                    answerMode >= 2 ? SecureString.ssCipherAES : SecureString.ssCipherRC4);
            if(sessionInfo.LoadFromBase64(sessionPackage)){
                String sessionInfoXML = sessionInfo.Text;
                if(SimpleXML.FindVariable(sessionInfoXML, "aes_supported")){
                    remoteSupportsAES = SimpleXML.Extract(sessionInfoXML, "aes_supported").equalsIgnoreCase("true");
                } else {
                    BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - AES nos supported");
                }
                if(SimpleXML.FindVariable(sessionInfoXML, "aes_key_size")){
                    remoteAESKeySize = Integer.parseInt(SimpleXML.Extract(sessionInfoXML, "aes_key_size"));
                } else {
                    BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - AES wrong size");
                }
                if(SimpleXML.FindVariable(sessionInfoXML, "viewer_version")){
                    remoteViewerVersion = SimpleXML.Extract(sessionInfoXML, "viewer_version");
                } else {
                    BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - No version");
                }
                if(SimpleXML.FindVariable(sessionInfoXML, "request_id")){
                    requestID = SimpleXML.Extract(sessionInfoXML, "request_id");
                } else {
                    BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - No request ID");
                }

                BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - AES Supported - " + (remoteSupportsAES ? "True" : "False"));
                BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - RemoteAESKeySize - " + remoteAESKeySize);
                BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - RemoteViewerVersion - " + remoteViewerVersion);
                BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - RequestID - " + requestID);

                AESHMACSupported = SimpleXML.Extract(sessionInfoXML, "aes_hmac_supported").equalsIgnoreCase("true");
            } else {
                BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - Error loading");
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - findAndDecodeExtraSessionSettings - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region StartSession
    public void processStartSession(PacketDecoded packet){
        // Handles the session start request. With no password required, or with a matching PASS,
        // it replies <OK/> and turns encryption on. A wrong or missing password gets
        // AUTH_REQUIRED, or TOO_MANY_RETRIES after the third failure.
        BALog.WriteToLog("[" + TAG + "] - processStartSession");
        try {
            String content = new String(packet.content);
            String authrequired = "";
            boolean loggedin=false;
            SharedPreferences sp= applet.getSharedPreferences("serverSettings",Context.MODE_PRIVATE);
            if (sp.getInt("connection_auth_type",NO_AUTH)==NO_AUTH) {
                loggedin=true;
            } else {
                // A CRED node means the viewer sent credentials. Without it, the viewer is told
                // which auth type is needed and encryption is still switched on.
                if (SimpleXML.FindVariable(content, "CRED")) {
                    if (sp.getInt("connection_auth_type",0)==AUTH_PASS){
                        // The stored ba_pass and the sent PASS are compared case-insensitively. An
                        // auth type other than AUTH_PASS never logs in.
                        if (sp.getString("ba_pass","").equalsIgnoreCase(SimpleXML.Extract(content, "PASS"))) {
                            loggedin = true;
                        } else {
                            BALog.WriteToLog("[" + TAG + "] - processStartSession - Invalid password");
                        }
                    } else {
                        BALog.WriteToLog("[" + TAG + "] - processStartSession - Invalid authentication type");
                    }
                    if(!loggedin){
                        loginTries++;
                        // MAX_LOGIN_TRIES is 3, so the third failure answers TOO_MANY_RETRIES.
                        // Earlier failures repeat AUTH_REQUIRED with the configured type, for
                        // example <AUTH_TYPE>1</AUTH_TYPE>.
                        if (loginTries>=MAX_LOGIN_TRIES){
                            authrequired="<FAILED/><TOO_MANY_RETRIES/>";
                            BALog.WriteToLog("[" + TAG + "] - processStartSession - Too many retries");
                            writer.sendMessage(PacketTypes.PACKET_SESSION_START,authrequired.getBytes());
                        } else {
                            int authtype=sp.getInt("connection_auth_type",NO_AUTH);
                            authrequired="<AUTH_REQUIRED/><AUTH_TYPE>"+sp.getInt("connection_auth_type",authtype)+"</AUTH_TYPE>";
                            writer.sendMessage(PacketTypes.PACKET_SESSION_START,authrequired.getBytes());
                        }
                    }
                } else {
                    int authtype=sp.getInt("connection_auth_type",NO_AUTH);
                    authrequired="<AUTH_REQUIRED/><AUTH_TYPE>"+sp.getInt("connection_auth_type",authtype)+"</AUTH_TYPE>";
                    writer.sendMessage(PacketTypes.PACKET_SESSION_START,authrequired.getBytes());
                    if(!encryptionIsOn) {
                        encryptionIsOn = true;
                        // The reply is queued first. The 20 ms pause gives the writer thread time
                        // to send it before the encoder's key is set.
                        Thread.sleep(20);
                        turnOnEncryption();
                    }
                }
            }
            if (loggedin){
                BALog.WriteToLog("[" + TAG + "] - processStartSession - Login succeeded");
                writer.sendMessage(PacketTypes.PACKET_SESSION_START,(("<"+"OK/>").getBytes()));
                if(!encryptionIsOn) {
                    encryptionIsOn = true;
                    Thread.sleep(20);
                    turnOnEncryption();
                }
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - processStartSession - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region turnOnEncryption
    private void turnOnEncryption(){
        // Sets the cipher on both packet directions. With AES, 192-bit keys map to algorithm 2,
        // 256-bit to 3 and any other size, such as 128 or 0, to 1. Without AES support both sides
        // use algorithm 4 (RC4), with size 0 and no HMAC.
        BALog.WriteToLog("[" + TAG + "] - turnOnEncryption");

        try {
            if(remoteSupportsAES){
                //AES algorithm id by key size
                int algorithm;
                switch(remoteAESKeySize){
                    case 192:
                        algorithm = 2;
                        break;
                    case 256:
                        algorithm = 3;
                        break;
                    default:
                        algorithm = 1;
                }
                // The encoder uses the local key and the decoder the remote one. Swapping them
                // would break both directions.
                packetEncoder.setEncryptionKey(localEncryptionKey,algorithm,remoteAESKeySize,AESHMACSupported);
                packetDecoder.setEncryptionKey(remoteEncryptionKey,algorithm,remoteAESKeySize,AESHMACSupported);
            } else {
                //RC4 algorithm
                packetEncoder.setEncryptionKey(localEncryptionKey,4,0,false);
                packetDecoder.setEncryptionKey(remoteEncryptionKey,4,0,false);
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - turnOnEncryption - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region Ready
    public void processReady(PacketDecoded packet){
        // Handles the ready packet. It stores any SESSION_TOKEN, then either opens the local
        // approval dialog or replies OK and starts the session at once.
        BALog.WriteToLog("[" + TAG + "] - processReady");
        try {
            String content = new String(packet.content);

            if (SimpleXML.FindVariable(content, "SESSION_TOKEN")){
                BALog.WriteToLog("[" + TAG + "] - processReady - SessionToken exists");
                sessionToken = SimpleXML.Extract(content, "SESSION_TOKEN");
            }

            SharedPreferences sp = applet.getSharedPreferences("serverSettings",Context.MODE_PRIVATE);
            if(sp.getBoolean("require_local_user_authorization",false)) {
                // The dialog activity reaches this connection through a static field, which must
                // be set before it starts.
                LocalApprovalDialog.gatewayConn = this;
                Intent intent = new Intent(applet, LocalApprovalDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applet.startActivity(intent);

                localAcceptTimer = new Timer();
                TimerTask waitingTask = new TimerTask() {
                    @Override
                    public void run() {
                        BALog.WriteToLog("[" + TAG + "] - processReady - Send waiting");
                        writer.sendMessage(PacketTypes.PACKET_CLIENT_READY,("<"+"WAITING/>").getBytes());
                    }
                };
                // WAITING is sent immediately and then every 40000 ms (40 seconds) until
                // localAcceptTimer is cancelled.
                localAcceptTimer.schedule(waitingTask, 0, 40000);
            } else {
                if (SimpleXML.FindVariable(content, "VIEWER_UID")){
                    BALog.WriteToLog("[" + TAG + "] - processReady - ViewerUID exists");
                    sessionViewerUID = SimpleXML.Extract(content, "VIEWER_UID");
                }

                sendSessionReady();
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - processReady - Exception: " + e.getLocalizedMessage());
        }
    }

    public void sendSessionReady(){
        // Replies OK to the ready stage and builds the session. processReady calls it directly
        // when no local approval is needed.
        BALog.WriteToLog("[" + TAG + "] - sendSessionReady");
        try {
            writer.sendMessage(PacketTypes.PACKET_CLIENT_READY,("<"+"OK/>").getBytes());
            startSession();
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - sendSessionReady - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region Start Session
    private void startSession(){
        // Builds every session processor around the shared writer and starts the laser pointer
        // thread. It sends dashboard data when permitted. After 500 ms it sends the first info
        // messages and display information, clears reconnect state and shows the chat.
        BALog.WriteToLog("[" + TAG + "] - startSession");
        SharedPreferences sp=applet.getSharedPreferences("serverSettings", Context.MODE_PRIVATE);

        // Without a stored nickname, the name is the device model plus "'s User".
        username=sp.getString("nickname", Build.MODEL+"'s User");

        chatProcessor = new ChatProcessor(this, writer);
        remoteDesktopProcessor = new RemoteDesktopProcessor(this, writer);
        videoChatProcessor = new VideoChatProcessor(writer, applet);

        laserPointerProcessor = new LaserPointerProcessor(this);
        Thread laserPointerThread = new Thread(laserPointerProcessor, "LaserPointerProcessor");
        laserPointerThread.start();

        ftpProcessor = new FtpProcessor(this,writer);
        commandLineProcessor = new CommandLineProcessor(this ,writer);
        systemInfoProcessor = new SystemInfoProcessor(this, writer);
        voipProcessor = new VoipProcessor(this, writer);

        //Default to monitor 2
        remoteDesktopProcessor.selectMonitor("2");

        // Dashboard data is sent only with both Bluetooth-connect and fine-location permissions.
        // Otherwise they are requested under Applet.REQUEST_BLUETOOTH_LOCATION and nothing is sent
        // here.
        if (ActivityCompat.checkSelfPermission(applet, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(applet, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            sendQuickDashboardInfo();
        } else {
            ActivityCompat.requestPermissions(applet,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION},
                    Applet.REQUEST_BLUETOOTH_LOCATION);
        }

        // isPause is cleared before the timer runs, so a drop from now on shows the
        // dropped-connection overlay.
        isPause = false;

        Timer startTimer = new Timer();
        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A one-shot task cancels its own timer so the timer thread ends.
                startTimer.cancel();
                sendInitialInfo();
                remoteDesktopProcessor.sendDisplayInformation();

                // After a reconnect, this is where reconnecting and isDisconnect are cleared and
                // the loading overlay is hidden.
                if(reconnecting){
                    BALog.WriteToLog("[" + TAG + "] - startSession - reconnecting");
                    reconnecting = false;
                    isDisconnect = false;

                    applet.runOnUiThread(new Runnable() {
                        public void run() {
                            applet.rrLoading.animate().alpha(0.0f).setDuration(500);
                            applet.rrLoading.setClickable(false);
                            applet.chat.enableInput();
                        }
                    });
                }

                applet.showChat();
                applet.invalidateOptionsMenu();
            }
        }, 500);
    }

    private void sendInitialInfo(){
        // Sends the app name and version, Android version and device model as visible system
        // messages. It then sends the peer nickname and a hidden message marking the system shell
        // as blocked.
        BALog.WriteToLog("[" + TAG + "] - sendInitialInfo");
        try {
            String nableAppVersion = applet.getString(R.string.app_name) + "Version - " + "5.00.00";
            writer.sendMessage(PacketTypes.PCK_CHAT_SYS_INFO_MESSAGE,nableAppVersion.getBytes());//console message

            String version = "Android Version - " + Utils.getAndroidVersionName();
            writer.sendMessage(PacketTypes.PCK_CHAT_SYS_INFO_MESSAGE,version.getBytes());//Android Version

            String name_details = "Device Name - " + Build.MODEL;
            writer.sendMessage(PacketTypes.PCK_CHAT_SYS_INFO_MESSAGE,name_details.getBytes());//Device model

            writer.sendMessage(PacketTypes.PCK_CHAT_PEER_NICKNAME,username.getBytes());//Username

            String blockedSystemShell = "<" + "SYSTEM_SHELL_BLOCKED" + ">" + "TRUE" + "</" + "SYSTEM_SHELL_BLOCKED" + ">";
            writer.sendMessage(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE, blockedSystemShell.getBytes());
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - sendInitialInfo - Exception: " + e.getLocalizedMessage());
        }
    }

    public void sendQuickDashboardInfo(){
        // Builds the QUICK_DASHBOARD_INFORMATION XML with OS, CPU, memory, network adapters and
        // storage, and sends it as a hidden system-info message. Fields with no Android equivalent
        // are sent empty.
        BALog.WriteToLog("[" + TAG + "] - sendQuickDashboardInfo");
        try {
            SimpleXML simpleXMLDoc = new SimpleXML();
            simpleXMLDoc.addNode("QUICK_DASHBOARD_INFORMATION");

            simpleXMLDoc.addNode("quickdash");

            //add os node
            simpleXMLDoc.addNode("os");
            simpleXMLDoc.addNodeValue("n", Utils.getAndroidVersionName());
            simpleXMLDoc.addNodeValue("bn", Build.VERSION.RELEASE);
            simpleXMLDoc.addNodeValue("csd", "");
            // "1" when the device lists any 64-bit ABI.
            simpleXMLDoc.addNodeValue("x64", (Build.SUPPORTED_64_BIT_ABIS.length > 0)?"1":"0");

            String modelName = (Build.MANUFACTURER + " " + Build.MODEL);
            if (RootCheck.isDeviceRooted())
                modelName = modelName + " (Rooted)";

            simpleXMLDoc.addNodeValue("cn", modelName);
            simpleXMLDoc.addNodeValue("osf", "");
            simpleXMLDoc.addNodeValue("mjv", "");
            simpleXMLDoc.addNodeValue("mnv", "");
            simpleXMLDoc.closeNode("os");

            //add cpu node
            simpleXMLDoc.addNode("cpus");
                    simpleXMLDoc.addNode("cpu");
                        float processorSpeed = Utils.GetProcessorSpeed();
                        String processorName = Utils.GetProcessorName();
                        // The speed is divided by 1000000 for GHz. A value of 2400000 gives " @
                        // 2.40 GHz", and mc and cc then read "2400".
                        if (processorSpeed>0) processorName += " @ " + String.format("%.2f", processorSpeed/1000000)+ " GHz";

                        simpleXMLDoc.addNodeValue("n", processorName);
                        simpleXMLDoc.addNodeValue("d", "");
                        simpleXMLDoc.addNodeValue("mc", String.format("%d", (int)processorSpeed/1000));
                        simpleXMLDoc.addNodeValue("cc", String.format("%d", (int)processorSpeed/1000));
                        simpleXMLDoc.addNodeValue("cl", String.valueOf(Utils.GetCpuUsage()));
                        // The architecture code is 9 with any 64-bit ABI and 0 otherwise. Physical
                        // and logical core counts both use the same core count.
                        simpleXMLDoc.addNodeValue("ar", (Build.SUPPORTED_64_BIT_ABIS.length > 0)?"9":"0");
                        simpleXMLDoc.addNodeValue("pc", Utils.GetNumberOfCores());
                        simpleXMLDoc.addNodeValue("lc", Utils.GetNumberOfCores());
                    simpleXMLDoc.closeNode("cpu");
            simpleXMLDoc.closeNode("cpus");

            //add memory node
            simpleXMLDoc.addNode("memory");
            MemoryInfo memory = Utils.GetMemoryData(applet);
            simpleXMLDoc.addNodeValue("tpm", memory.total_ram);
            simpleXMLDoc.addNodeValue("fpm", memory.free_ram);
            simpleXMLDoc.addNodeValue("upm", memory.used_ram);
            //Virtual memory does not apply to Android
            simpleXMLDoc.addNodeValue("tvm","");
            simpleXMLDoc.addNodeValue("fvm","");
            simpleXMLDoc.addNodeValue("uvm","");
            simpleXMLDoc.closeNode("memory");

            //add network adapter node
            simpleXMLDoc.addNode("netadapters");

            WifiManager wifiManager = (WifiManager) applet.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null){
                // A Wi-Fi adapter node is added only when a MAC address is returned.
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();
                if(macAddress != null){
                    simpleXMLDoc.addNode("netad");
                    simpleXMLDoc.addNodeValue("n","Wifi");
                    simpleXMLDoc.addNodeValue("mac",macAddress);
                    simpleXMLDoc.closeNode("netad");
                } else {
                    BALog.WriteToLog("[" + TAG + "] - sendQuickDashboardInfo - Mac adress is null");
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - sendQuickDashboardInfo - WifiManager is null");
            }

            ConnectivityManager cm = (ConnectivityManager) applet.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null){
                //noinspection deprecation
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo != null && networkInfo.isAvailable()) {
                    NetworkAdapter adapter = Utils.Get3GIPAddress();
                    if(adapter != null) {
                        if (adapter.getMac() != null) {
                            {
                                simpleXMLDoc.addNode("netad");
                                simpleXMLDoc.addNodeValue("n", "Connection Data (3G/4G)");
                                simpleXMLDoc.addNodeValue("mac", adapter.getMac());
                                simpleXMLDoc.closeNode("netad");
                            }
                        }
                    } else {
                        BALog.WriteToLog("[" + TAG + "] - sendQuickDashboardInfo - NetworkAdapter is null");
                    }
                }
            } else {
                BALog.WriteToLog("[" + TAG + "] - sendQuickDashboardInfo - ConnectivityManager is null");
            }

            // A Bluetooth node is added only when a default adapter exists and reports an address.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter != null){
                String bluetoothMac = bluetoothAdapter.getAddress();
                if (bluetoothMac != null){
                    simpleXMLDoc.addNode("netad");
                    simpleXMLDoc.addNodeValue("n","Bluetooth");
                    simpleXMLDoc.addNodeValue("mac",bluetoothMac);
                    simpleXMLDoc.closeNode("netad");
                }
            }

            simpleXMLDoc.closeNode("netadapters");

            simpleXMLDoc.addNode("drvs");
            simpleXMLDoc.addNode("drv");
            // Internal storage is listed as type 3 and the SD card as type 2. Total and free sizes
            // come from the MemoryInfo getters.
            MemoryInfo internalMem = StorageInfo.getStorage();
            simpleXMLDoc.addNodeValue("d", "Internal Memory");
            simpleXMLDoc.addNodeValue("t", "3");
            simpleXMLDoc.addNodeValue("ft", "");
            simpleXMLDoc.addNodeValue("ts", internalMem.getTotal_ram());
            simpleXMLDoc.addNodeValue("fs", internalMem.getFree_ram());
            simpleXMLDoc.closeNode("drv");
            simpleXMLDoc.addNode("drv");
            MemoryInfo externalMem = StorageInfo.getExternalStorage();
            simpleXMLDoc.addNodeValue("d", "SDCard");
            simpleXMLDoc.addNodeValue("t", "2");
            simpleXMLDoc.addNodeValue("ft", "");
            simpleXMLDoc.addNodeValue("ts", externalMem.getTotal_ram());
            simpleXMLDoc.addNodeValue("fs", externalMem.getFree_ram());
            simpleXMLDoc.closeNode("drv");

            simpleXMLDoc.closeNode("drvs");

            simpleXMLDoc.closeNode("quickdash");
            simpleXMLDoc.closeNode("QUICK_DASHBOARD_INFORMATION");
            writer.sendMessage(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE, simpleXMLDoc.xml.getBytes());
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - sendQuickDashboardInfo - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region Keep Alive
    public void processKeepAlive(PacketDecoded packet) {
        // Answers a keep-alive with <OK/>. When the packet has a SEQ, it is echoed: SEQ 17 gives
        // <OK/><SEQ>17</SEQ>. A SEQ that is not a number throws, and then no reply is sent.
        BALog.WriteToLog("[" + TAG + "] - processKeepAlive");
        try {
            String responseOK = "<"+"OK/>";
            String content = new String(packet.content);
            if(SimpleXML.FindVariable(content, "SEQ")) {
                //Log and send reply
                int sequenceNum = Integer.parseInt(SimpleXML.Extract(content, "SEQ"));
                BALog.WriteToLog("[" + TAG + "] - processKeepAlive - Received keep alive packet | SeqNum - " + sequenceNum);
                responseOK = "<"+"OK/><"+"SEQ>"+sequenceNum+"</"+"SEQ>";
            } else {
                BALog.WriteToLog("[" + TAG + "] - processKeepAlive - Received keep alive");
            }

            writer.sendKeepAlive(responseOK.getBytes());
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - processKeepAlive - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region Common Methods
    private String readLine(String request){
        // Optionally writes a request line, then reads the gateway's reply one byte at a time up
        // to "\n", dropping "\r" and "\n". It returns "closed" when die is set or on an exception.
        try {
            if (die) {
                return "closed";
            }
            if (!request.isEmpty()) {
                out.write(request.getBytes());//send the message to the server
                out.flush();
            }

            String response = "";
            //Poll the socket until a whole line arrives or the countdown runs out
            int i = 60 * 1000;
            do {
                if (i <= 0) {
                    return response;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                i -= 10;
                // Single-byte reads decode each byte on its own, so the reply is expected to be
                // single-byte text.
                while (inBytes.available() > 0) {
                    byte[] bytes = new byte[1];
                    inBytes.read(bytes, 0, 1);
                    String res = new String(bytes);
                    if (!(res.equals("\r") || res.equals("\n"))){
                        response = response + res;
                    }

                    //End read if it finds the new line operator
                    if (res.equals("\n"))
                        return response;
                }
            } while (true);
        } catch (Exception e){
            BALog.WriteToLog("[" + TAG + "] - readLine - Exception: " + e.getLocalizedMessage());
        }
        return "closed";
    }
    //endregion
}
