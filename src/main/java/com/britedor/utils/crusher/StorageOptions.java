package com.britedor.utils.crusher;

import com.britedor.utils.BALog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The storage volumes vold has mounted, read from /proc/mounts. Both crusher StorageInfo classes
 * and the system information one call it.
 */
public class StorageOptions {

    /**
     * Returns the mount point of every vold block device, e.g. "/mnt/sdcard" and "/mnt/extSdCard",
     * in mount order, each once. Empty when there is none or /proc/mounts can't be read.
     */
    public static ArrayList<String> determineStorageOptions() {
        ArrayList<String> mounts = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                // device, mount point, type, options...; spaces in a mount point appear as \040
                String[] fields = line.split(" ");
                if (fields.length > 1 && fields[0].startsWith("/dev/block/vold/") && !mounts.contains(fields[1])) {
                    mounts.add(fields[1]);
                }
            }
            reader.close();
        } catch (Exception e) {
            BALog.WriteToLog("[StorageOptions] - Error reading mounts: " + e.getMessage());
        }
        return mounts;
    }
}
