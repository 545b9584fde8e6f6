package com.britedor.baseapplet;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.utils.BALog;

/**
 * Asks the local user to let the technician in (require_local_user_authorization). While it is
 * open the connection sends WAITING; Accept lets the session start, Reject ends it.
 */
public class LocalApprovalDialog extends AppCompatActivity {
    /** The connection waiting for the answer, set by BAGWTCPCom.processReady. */
    public static BAGWTCPCom gatewayConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BALog.WriteToLog("[LocalApprovalDialog] onCreate");

        new AlertDialog.Builder(this, getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false) ?
                R.style.AlertDialogDark : R.style.AlertDialogLight)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.local_approval)
                .setPositiveButton(R.string.accept, (dialog, which) -> {
                    BALog.WriteToLog("[LocalApprovalDialog] Accepted");
                    gatewayConn.localAcceptTimer.cancel();
                    gatewayConn.sendSessionReady();
                    finish();
                })
                .setNegativeButton(R.string.reject, (dialog, which) -> {
                    BALog.WriteToLog("[LocalApprovalDialog] Rejected");
                    gatewayConn.localAcceptTimer.cancel();
                    gatewayConn.onBackPressed(true);
                    finish();
                })
                .show();
    }
}
