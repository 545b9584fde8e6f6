package com.britedor.baseapplet.utils;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.britedor.baseapplet.connection.modules.RemoteDesktopProcessor;
import com.britedor.utils.BALog;

/**
 * Bound service that forwards local clipboard changes to the remote desktop processor and applies
 * incoming clipboard text.
 */
public class ClipboardService extends Service {

    private final IBinder mBinder = new LocalBinder();
    private RemoteDesktopProcessor remoteDesktopProcessor;

    private ClipboardManager clipboard;
    private ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            performClipboardCheck();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // START_STICKY asks the system to recreate the service after it is killed.
       return START_STICKY;
    }

    /**
     * In-process binder, so clients get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public ClipboardService getService() {
            return ClipboardService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The listener stays attached until removeListener is called.
        clipboard.addPrimaryClipChangedListener(listener);
    }

    /**
     * Clipboard changes that happen before a processor is set are dropped.
     */
    public void setRDProcessor(RemoteDesktopProcessor processor) {
        this.remoteDesktopProcessor = processor;
    }

    /**
     * Requires onCreate to have run, since the clipboard manager is obtained there.
     */
    public void setClipboard(String clipboardData) {
        BALog.WriteToLog("[ClipboardService] - setClipboard");

        // detach the listener so our own change is not echoed back
        clipboard.removePrimaryClipChangedListener(listener);
        ClipData clip = ClipData.newPlainText("clipboard_data", clipboardData);
        clipboard.setPrimaryClip(clip);
        clipboard.addPrimaryClipChangedListener(listener);
    }

    /**
     * Returns the text of the first clip item. Returns null when there is no clip or no text, or
     * when the manager is missing, because these exceptions are caught here.
     */
    public String getClipboardData() {

        BALog.WriteToLog("[ClipboardService] - getClipboardData");

        try {
            if (clipboard != null) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                return item.getText().toString();
            }
        } catch (Exception error) {
            BALog.WriteToLog("[ClipboardService] - getClipboardData - Error: " + error.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Failures while reading the clip are logged and swallowed, so one bad clip does not stop
     * later ones from being forwarded.
     */
    private void performClipboardCheck() {
        BALog.WriteToLog("[ClipboardService] - performClipboardCheck");

        try {
            if (clipboard != null) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

                if (remoteDesktopProcessor != null) {
                    remoteDesktopProcessor.sendClipboard(item.getText().toString());
                }
            }
        } catch (Exception error) {
            BALog.WriteToLog("[ClipboardService] - performClipboardCheck - Error: " + error.getLocalizedMessage());
        }
    }

    public void removeListener() {
        BALog.WriteToLog("[ClipboardService] - removeListener");

        clipboard.removePrimaryClipChangedListener(listener);
    }
}
