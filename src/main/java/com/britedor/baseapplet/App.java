package com.britedor.baseapplet;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.britedor.baseapplet.crusher.Crash;
import com.britedor.baseapplet.crusher.CrashCrusher;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.utils.BALog;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Extends Application to provide an UncaughtExceptionHandler if an Exception occurs that
 * classes do not handle internally
 */
public class App extends Application {

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }
    private static App instance;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Replaces the process-wide default handler, so every thread's uncaught throwable ends in
        // handleUncaughtException, which always exits the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handleUncaughtException(thread, throwable);
            }
        });
    }

    /**
     * Called when the Applet hits an Exception not handled in a class, ie, NPE
     * @param thread - the thread that hit the exception
     * @param e - cannot be NULL
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        String innerCrashMethodAndClass = "", lastLogs = "";
        CrashCrusher crusher = new CrashCrusher(getApplicationContext());

        // Determine where in the app the crash occurred
        try {
            // Uses the top frame of the cause, not of e itself. With no cause or an empty trace
            // the exception falls into the catch and innerCrashMethodAndClass stays empty.
            String fullClassName = e.getCause().getStackTrace()[0].getClassName(); // Gets the full class name where cause of exception occurs
            String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);// Gets the class name where cause of exception occurs
            String methodName = e.getCause().getStackTrace()[0].getMethodName();// Gets the method name where cause of exception occurs
            innerCrashMethodAndClass = className + ".java" + " method: " + methodName + "()";
        } catch (Exception ex) {
            BALog.WriteToLog("[App] handleUncaughtException - Error getting line number: " + ex.getMessage());
        }

        // Clear session info and sets crash flag
        SharedPreferences prefs = this.getSharedPreferences("crashCrusher", Context.MODE_PRIVATE);
        // Session values are read before the clear below so they still reach the Crash record.
        String techName = prefs.getString("techname", "");
        String techID = prefs.getString("techid", "");
        String sessionID = prefs.getString("sessionid", "");
        String serverID = prefs.getString("serverid", "");
        try {
            // Clears every key in "crashCrusher", including those set elsewhere, such as
            // "techname" from Chat.setPeerNickname.
            prefs.edit().clear().commit();
        } catch (Exception ex) {
            BALog.WriteToLog("[App] handleUncaughtException - Error Clearing session data: " + ex.getMessage());
        }

        // Gets the logs and sorts them by date modified then attempts to read the last Take Control log
        String logPath = getExternalFilesDir("").getPath() + "/Logs/";
        File directory = new File(logPath);
        File[] files = directory.listFiles();

        // Sorting only matters with two or more files. Files with equal lastModified keep no
        // guaranteed order between them.
        if (files != null && files.length > 1) {
            // order the log files from oldest to most recent
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    long x = o1.lastModified();
                    long y = o2.lastModified();
                    return x < y ? -1 : x == y ? 0 : 1;
                }
            });

        }
        if (files != null && files.length > 0) {
            // Walks from newest to oldest. It breaks only after a successful read, so a read
            // failure falls through to the next older matching log.
            for (int i = files.length - 1; i >= 0; i--) { // The last log is the most recent
                if (files[i].getPath().contains("Take Control Applet")) {// Take Control Log
                    try {
                        lastLogs = Utils.getStringFromFile(files[i].getPath());//Get Log (can be empty also)
                        // Keeps the tail, which holds the entries nearest the crash. For example,
                        // 50000 chars gives substring(10000).
                        if (lastLogs.length() > 40000) { // Keep only the last 40000 characters
                            lastLogs = lastLogs.substring(lastLogs.length() - 40000);
                        }
                        break;
                    } catch (Exception ex) {
                        BALog.WriteToLog("[App] handleUncaughtException - Error Reading log file: " + ex.getLocalizedMessage());
                    }
                }
            }
        }

        // Get model and brand (manufacturer model brand. Ex: Google Pixel Google)
        String phoneModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.BRAND;
        String androidVersion = android.os.Build.DISPLAY;
        // Empty string when there is no cause or its trace is empty.
        String lineNumber = e.getCause() != null && e.getCause().getStackTrace().length > 0
                ? String.valueOf(e.getCause().getStackTrace()[0].getLineNumber()) : "";
        Crash newCrash = new Crash(techID, phoneModel, androidVersion, techName, serverID, sessionID, Log.getStackTraceString(e), lastLogs,
                e.getMessage() + " || " + innerCrashMethodAndClass, lineNumber, getApplicationContext());
        boolean ok = crusher.AddNewCrash(newCrash);

        if (ok) {
            BALog.WriteToLog("[App] handleUncaughtException - new crash added successfully");
            BALog.WriteToLog("[App] handleUncaughtException - Reason: " + e.toString());
            if (e.getCause() != null) {
                BALog.WriteToLog("[App] handleUncaughtException - cause:" + e.getCause().toString());
            }
        }
        else  {
            BALog.WriteToLog("[App] handleUncaughtException - new crash NOT added successfully");
        }
        // Written after the clear, so this flag survives it. Both are committed: the process exits
        // next, before an apply() would reach disk.
        prefs.edit().putBoolean("crashHappen", true).commit();
        BALog.WriteToLog("[App] handleUncaughtException - Saved crash flag");
        // Terminates without passing the throwable to any earlier default handler.
        System.exit(0);
    }
}
