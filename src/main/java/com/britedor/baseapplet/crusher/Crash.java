/*
 * Holds one crash report as public strings, one per field that is stored and uploaded. The empty
 * constructor gives an all-empty record that the database reader then fills column by column,
 * crash_id included. The full constructor takes the caller's error details and fills the device
 * fields from static CrashCrusher helpers while it runs. CrashCrusher later turns each non-null
 * field into one form parameter.
 */
package com.britedor.baseapplet.crusher;

import android.content.Context;

import com.britedor.baseapplet.utils.Utils;

public class Crash {
    /**
     * Static and shared by every instance; BuildCrashParams sends these as the "app" and "os"
     * parameters of each upload, whatever the record holds.
     */
    public static String APP = "14";
    public static String OS = "5";

    public String crash_id;
    public String model;
    public String rom;
    public String os_name;
    public String app_version;
    public String tech_id;
    public String tech_name;
    public String server_id;
    public String session_id;
    public String error_description;
    public String logs;
    public String error_reason;
    public String error_line;
    public String screen_resolution_w;
    public String screen_resolution_h;
    public String local_date;
    public String free_ram;
    public String free_disk;
    public String cpu_used;
    // kept by the crash database (com.britedor.utils.crusher.SQLiteHelper); not sent
    public String box_name = "";
    public String computer_name = "";

    /**
     * Every field starts as "" rather than null, so a record built here and sent unchanged still
     * carries each parameter, only empty.
     */
    public Crash(){
        crash_id = "";
        model = "";
        rom = "";
        os_name = "";
        app_version = "";
        tech_id = "";
        tech_name = "";
        server_id = "";
        session_id = "";
        error_description = "";
        logs = "";
        error_reason = "";
        error_line = "";
        screen_resolution_w = "";
        screen_resolution_h = "";
        local_date = "";
        free_ram = "";
        free_disk = "";
        cpu_used = "";
    };

    //Complete constructor with all Crash information
    public Crash(String tech_id,
                 String model,
                 String rom,
                 String tech_name,
                 String server_id,
                 String session_id,
                 String error_description,
                 String logs,
                 String error_reason,
                 String error_line,
                 Context context){
        //device data is gathered through the CrashCrusher helpers
        this.os_name = Utils.getAndroidVersionName();

        this.app_version = CrashCrusher.getAppVersion(context);
        this.model = model;
        this.rom = rom;
        this.tech_id = tech_id;
        this.tech_name = tech_name;
        this.server_id = server_id;
        this.session_id = session_id;
        this.error_description = error_description;
        this.logs = logs;
        this.error_reason = error_reason;
        this.error_line = error_line;

        // The resolution is queried once per axis; if the lookup fails the point stays at (0,0),
        // so both fields become "0".
        this.screen_resolution_w = String.valueOf(CrashCrusher.getScreenResolution(context).x);
        this.screen_resolution_h = String.valueOf(CrashCrusher.getScreenResolution(context).y);

        // getCpuUsage sleeps 360 ms between its two samples, so building a Crash blocks the
        // calling thread at least that long.
        this.local_date = CrashCrusher.getLocalDate();
        this.free_disk = CrashCrusher.getFreeDisk();
        this.free_ram = CrashCrusher.getMemoryData(context);
        this.cpu_used = CrashCrusher.getCpuUsage();

    }
}
