/*
 * Queues crash reports in a local SQLite database and uploads them to a web service as URL-encoded
 * POST forms. AddNewCrash stores one Crash. sendCrashesToServer starts a background thread that
 * reads every stored row, posts each one through sendCrash (BuildCrashParams, then getQuery, build
 * the body), and deletes only the rows whose post returned without an exception. Both paths lock
 * on the shared helper, reopen the database through it and close it when done, so a store and an
 * upload pass never overlap. The static helpers at the bottom gather the device readings that the
 * full Crash constructor records.
 */
package com.britedor.baseapplet.crusher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.britedor.utils.BALog;
import com.britedor.utils.crusher.SQLiteHelper;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CrashCrusher {

    //Crash Crusher Web Service URL (a run may point it elsewhere, e.g. at a local stand-in)
    public static String CRASH_CRUSHER_URL = "https://crashes.example/crash_crusher/ws/submit_crash.php";

    /**
     * Shared by AddNewCrash and every upload thread; each reassigns it inside the helper lock
     * before use, so its value outside that lock says nothing about whether the database is open.
     */
    private SQLiteDatabase crashDB;
    /**
     * The helper type is the one imported from com.britedor.utils.crusher, not the SQLiteHelper
     * class in this package; its monitor is the lock for every database step.
     */
    private SQLiteHelper helper;

    HttpURLConnection conn;

    public CrashCrusher(Context context){
        BALog.WriteToLog("[CrashCrusher] - Initializing helper...");
        helper = new SQLiteHelper(context);
        BALog.WriteToLog("[CrashCrusher] - Getting DB...");
        // getWritableDatabase creates or upgrades the file if needed, and the outcome is logged;
        // this handle stays open until the first store or upload pass reopens and closes it.
        crashDB = helper.getWritableDatabase();

        if(crashDB!=null)
            BALog.WriteToLog("[CrashCrusher] - Got DB successfully");
        else
            BALog.WriteToLog("[CrashCrusher] - Error Got DB");

    }

    /**
     * Builds the form fields in a fixed order: os, os_name, app, then each other field. A null
     * field is left out entirely, while "" is still sent; os_name alone falls back to "Android"
     * when null. Some fields go out under other names: error_line as "line" and local_date as
     * "date_local". crash_id is never sent.
     */
    private List<NameValuePair> BuildCrashParams(Crash crashParam){

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("os",Crash.OS));

        if(crashParam.os_name == null)
            params.add(new BasicNameValuePair("os_name", "Android"));
        else
            params.add(new BasicNameValuePair("os_name",crashParam.os_name));

        params.add(new BasicNameValuePair("app",Crash.APP));

        if(crashParam.app_version!=null)
            params.add(new BasicNameValuePair("app_version",crashParam.app_version));

        if(crashParam.model!=null)
            params.add(new BasicNameValuePair("model",crashParam.model));

        if(crashParam.rom!=null)
            params.add(new BasicNameValuePair("rom", crashParam.rom));

        if(crashParam.tech_id!=null)
            params.add(new BasicNameValuePair("tech_id",crashParam.tech_id));

        if(crashParam.tech_name!=null)
            params.add(new BasicNameValuePair("tech_name",crashParam.tech_name));

        if(crashParam.server_id!=null)
            params.add(new BasicNameValuePair("server_id",crashParam.server_id));

        if(crashParam.session_id!=null)
            params.add(new BasicNameValuePair("session_id",crashParam.session_id));

        if(crashParam.error_description!=null)
            params.add(new BasicNameValuePair("error_description",crashParam.error_description));

        if(crashParam.logs!=null)
            params.add(new BasicNameValuePair("logs",crashParam.logs));

        if(crashParam.error_reason!=null)
            params.add(new BasicNameValuePair("error_reason",crashParam.error_reason));

        if(crashParam.screen_resolution_w!=null)
            params.add(new BasicNameValuePair("screen_resolution_w",crashParam.screen_resolution_w));

        if(crashParam.screen_resolution_h!=null)
            params.add(new BasicNameValuePair("screen_resolution_h", crashParam.screen_resolution_h));

        if(crashParam.free_ram!=null)
            params.add(new BasicNameValuePair("free_ram", crashParam.free_ram));

        if(crashParam.free_disk!=null)
            params.add(new BasicNameValuePair("free_disk", crashParam.free_disk));

        if(crashParam.cpu_used!=null)
            params.add(new BasicNameValuePair("cpu_used", crashParam.cpu_used));

        if(crashParam.local_date!=null)
            params.add(new BasicNameValuePair("date_local", crashParam.local_date));

        if(crashParam.error_line!=null)
            params.add(new BasicNameValuePair("line",crashParam.error_line));

        return params;
    }

    /**
     * Returns true only when Insert returned without throwing; a null database or any exception
     * logs and returns false. The helper is closed on every path, so callers need not close it.
     */
    public boolean AddNewCrash(Crash crash){
        boolean result = false;

        if(helper!=null){
            // Reopened on every call because each call closes the helper when it is done. Holding
            // the helper's lock keeps this close away from an upload pass still using the database.
            synchronized (helper){
            crashDB = helper.getWritableDatabase();
            if(crashDB!=null){
                try{
                    helper.Insert(crash, crashDB);
                    helper.close();
                    result = true;
                }catch (Exception e){
                    BALog.WriteToLog("[CrashCrusher::AddNewCrash] - Error adding new crash - "+e.getMessage());
                    helper.close();
                }
            }else{
                BALog.WriteToLog("[CrashCrusher::AddNewCrash] - Error addding new crash - Db is null");
                helper.close();
                result = false;
            }
            }
        }else{
            BALog.WriteToLog("[CrashCrusher::AddNewCrash] - Error addding new crash - helper is null");
            result = false;
        }

        return result;
    }

    /**
     * Returns at once, and the work runs on a new thread each call. A failed read logs and leaves
     * every row for the next pass. A failed send skips only that crash, which stays stored and is
     * retried by a later call.
     */
    public void sendCrashesToServer(){

        Thread updateCrashContentThread = new Thread(new Runnable() {
            @Override
            public void run(){
                //IDs of the crashes sent to the server without errors
                List<String> crashes_ids = new ArrayList<String>();

                List<Crash> crashes_from_db;

                if(helper!=null){
                    // One pass at a time holds the helper, so a second pass reads only the rows
                    // the first left and no AddNewCrash closes the database under it.
                    synchronized (helper){
                    crashDB = helper.getWritableDatabase();
                    if(crashDB!=null){
                        try{
                            //get the crashes from the crashes data base
                            crashes_from_db = helper.ReadElementsAllFromDB(crashDB);

                            if(crashes_from_db!=null){
                                // The network posts happen while the lock is held, so an
                                // AddNewCrash on another thread waits until the whole pass,
                                // including every send's timeouts, is over.
                                for(int i = 0; i< crashes_from_db.size(); i++) {
                                    try{
                                        // sendCrash throws on connection failures and, through
                                        // getInputStream, on an HTTP error status of 400 or above,
                                        // so reaching the next line means the server answered
                                        // without an error status.
                                        sendCrash(crashes_from_db.get(i));

                                        //Get the crash ID of the current crash that was send to the server
                                        crashes_ids.add(crashes_from_db.get(i).crash_id);
                                    }catch(Exception sendEx){
                                        BALog.WriteToLog("[SendCrashesToServer::sendCrash] - Error: "+sendEx.getMessage());
                                    }

                                }
                            }
                        }catch (Exception e){
                            // Reached if the read or the loop throws outside the inner catch;
                            // crashes_ids still holds the ids already sent, and the deletion below
                            // still runs for them.
                            BALog.WriteToLog("[CrashCrusher::SendCrashesToServer] - Error sending new crash - "+e.getMessage());
                        }

                        //Now remove the crashes that were sent to the server.
                        if(crashes_ids.size()>0){
                            for(int i = 0; i<crashes_ids.size();i++){
                                helper.DeleteFromElement(crashes_ids.get(i), crashDB);
                                BALog.WriteToLog("[CrashCrusher::SendCrashesToServer] - Crash with id: "+ crashes_ids.get(i)+" deleted successfully");
                            }
                            //Clear the list once we used it to remove the crashes in DB
                            crashes_ids.clear();
                        }
                    }else{
                        BALog.WriteToLog("[CrashCrusher::SendCrashesToServer] - Error addding new crash - Db is null");

                    }
                    // Closed on both the success and null-database paths while the lock is still
                    // held; the next store or pass reopens it.
                    helper.close();
                    }
                }else{
                    BALog.WriteToLog("[CrashCrusher::SendCrashesToServer] - Error addding new crash - helper is null");
                }
            }
        });

        // A freshly created thread is never alive, so every call starts a new upload pass; passes
        // run one after another.
        if(!updateCrashContentThread.isAlive()){
            try{
                updateCrashContentThread.start();
            }catch (Exception thr){
                BALog.WriteToLog("[CrashCrusher::SendCrashesToServer] - Error starting thread: "+thr.getMessage());
            }
        }
    }

    /**
     * Posts one crash and returns true whenever it gets through without an exception; the response
     * body is read and logged but decides nothing. The connect timeout is 15 s and the read
     * timeout 10 s.
     */
    public Boolean sendCrash(Crash crash) throws IOException {
        boolean result = false;

        URL url = new URL(CRASH_CRUSHER_URL);

        conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        List<NameValuePair> params = BuildCrashParams(crash);

        // getOutputStream opens the connection itself, so the later connect() call has nothing
        // left to do.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        // The body is the getQuery string written as UTF-8, for example
        // "os=5&os_name=Android+10&app=14".
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        conn.connect();

        //some body response from server
        BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder result_line = new StringBuilder();

        String line;
        // Lines are joined without separators, so a two-line reply "ok" then "saved" is logged as
        // "oksaved".
        while ((line = reader.readLine()) != null) {
            result_line.append(line);
        }

        in.close();

        BALog.WriteToLog("[sendCrash] - Response: "+result_line.toString());

        //the response content is not validated
        result = true;
        return result;
    }

    /**
     * Joins the pairs as name=value with & between them, encoding both sides with URLEncoder in
     * UTF-8, which turns a space into + and & into %26. For [(os,5),(model,A B)] it gives
     * "os=5&model=A+B", and an empty list gives "". A null name or value makes encode throw, so
     * callers must pass only non-null pairs.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    //Static local methods to get Crash Data based on local device data

    public static String getAppVersion(Context context)
    {
        // Returns the manifest versionName of this package, or "" when the package lookup throws
        // NameNotFoundException.
        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            version = "";
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns the default display's size in pixels as (width, height); any failure is logged and
     * leaves the point at (0,0).
     */
    public static Point getScreenResolution(Context context){

        Point screenResoP = new Point();

        try{
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            screenResoP.set(metrics.widthPixels, metrics.heightPixels);
        }catch (Exception resoEx){
            BALog.WriteToLog("[CrashCrusher::getScreenResolution] - Error: "+resoEx.getMessage());
        }

        return screenResoP;
    }

    public static String getLocalDate(){

        String localDate = "";

        try{
            Calendar cal = Calendar.getInstance();
            // Uses the default time zone and the 24-hour clock, so 15:04:05 is written as
            // "15:04:05". Any failure leaves "".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            localDate = sdf.format(cal.getTime());

        }catch (Exception dateEx){
        }

        return localDate;
    }

    /**
     * Reports available memory in KiB as a decimal string: availMem is in bytes, so 3,221,225,472
     * bytes gives "3145728". A failure during the query leaves ""; the service lookup itself sits
     * before the try.
     */
    public static String getMemoryData(Context context){

        String freeMem = "";

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        try{
            activityManager.getMemoryInfo(mi);

            long availableKb = mi.availMem / 1024L;

            freeMem = String.valueOf(availableKb);

            BALog.WriteToLog("[CrashCrusher::getMemoryData] - Available memory: "+freeMem);

        }catch (Exception mEx){
            BALog.WriteToLog("[CrashCrusher::getMemoryData] - Error: "+mEx.getMessage());
        }

        return freeMem;
    }

    public static String getFreeDisk(){
        return StorageInfo.getStorage();
    }

    /**
     * Samples the first line of /proc/stat twice, 360 ms apart, and returns the busy share of the
     * ticks that passed as a percentage string; any read or parse failure is logged and returns
     * "".
     */
    public static String getCpuUsage()
    {
        try
        {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // That line begins "cpu" followed by two spaces, so splitting on one space leaves an
            // empty element at index 1; indexes 2 to 8 are then user, nice, system, idle, iowait,
            // irq and softirq.
            String[] dataStats = load.split(" ");

            long idle1 = Long.parseLong(dataStats[5]);
            // Busy time counts every listed field except idle, iowait included.
            long cpu1 = Long.parseLong(dataStats[2]) + Long.parseLong(dataStats[3])
                    + Long.parseLong(dataStats[4])+ Long.parseLong(dataStats[6])
                    + Long.parseLong(dataStats[7])+ Long.parseLong(dataStats[8]);

            try
            {
                Thread.sleep(360);
            } catch (Exception e) {}

            // Rereading from offset 0 of the same file returns the kernel's current counters, not
            // the earlier text.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            dataStats = load.split(" ");

            long idle2 = Long.parseLong(dataStats[5]);
            long cpu2 = Long.parseLong(dataStats[2]) + Long.parseLong(dataStats[3])
                    + Long.parseLong(dataStats[4])+ Long.parseLong(dataStats[6])
                    + Long.parseLong(dataStats[7])+ Long.parseLong(dataStats[8]);

            // The cast comes before the division so the result is fractional: busy going from 1000
            // to 1030 and idle from 4000 to 4070 gives 30 / 100 = 0.3, reported as "30.0". If no
            // ticks pass, the float division yields NaN instead of throwing.
            float value = (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

            float cpuPercentage = value * 100;

            BALog.WriteToLog("[CrashCrusher::getCpuUsage] - CPU: "+cpuPercentage);

            return String.valueOf(cpuPercentage);

        }
        catch (Exception ex)
        {
            BALog.WriteToLog("[CrashCrusher::getCpuUsage] - Error: "+ex.getMessage());
            return "";
        }
    }

    
}
