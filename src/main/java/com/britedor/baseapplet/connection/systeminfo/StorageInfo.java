package com.britedor.baseapplet.connection.systeminfo;

import android.os.Environment;

import com.britedor.utils.BALog;
import com.britedor.utils.crusher.StorageOptions;

import java.io.File;

/**
 * Drive sizes for the system information replies. Same choice of storage as the crusher's
 * StorageInfo; total_ram and free_ram hold bytes as decimal strings, path the measured folder.
 */
public class StorageInfo {

    /**
     * Primary external storage when it is built in, else the data directory.
     */
    public static MemoryInfo getStorage() {
        MemoryInfo info = new MemoryInfo();
        try {
            if (!Environment.isExternalStorageRemovable()) {
                measure(info, Environment.getExternalStorageDirectory().getAbsolutePath());
            } else {
                measure(info, Environment.getDataDirectory().getAbsolutePath());
            }
        } catch (Exception e) {
            BALog.WriteToLog("[StorageInfo] - Error getting storage: " + e.getMessage());
        }
        return info;
    }

    /**
     * Removable storage: primary external storage when it is removable, else the last storage
     * mount other than the built-in sdcard paths. total_ram and free_ram are "0" when there is none.
     */
    public static MemoryInfo getExternalStorage() {
        MemoryInfo info = new MemoryInfo();
        try {
            String path = "";
            if (Environment.isExternalStorageRemovable()) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                for (String option : StorageOptions.determineStorageOptions()) {
                    if (!option.equals("/mnt/sdcard") && !option.equals("/storage/sdcard0")) {
                        path = option;
                    }
                }
            }

            if (!path.equals("")) {
                measure(info, path);
            } else {
                info.setTotal_ram("0");
                info.setFree_ram("0");
            }
        } catch (Exception e) {
            BALog.WriteToLog("[StorageInfo::getExternalStorage] - Couldn't get sdcard info: " + e.getMessage());
        }
        return info;
    }

    private static void measure(MemoryInfo info, String path) {
        File dir = new File(path);
        info.setPath(path);
        info.setTotal_ram(String.valueOf(dir.getTotalSpace()));
        info.setFree_ram(String.valueOf(dir.getFreeSpace()));
    }
}
