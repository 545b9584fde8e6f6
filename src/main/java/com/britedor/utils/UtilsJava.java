package com.britedor.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class UtilsJava {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The storage roots the file manager lists, in the order its names follow: 0 the app's external
     * files folder (BALog's Logs folder is in it), 1 the shared internal storage, then each
     * removable volume, taken as the root of the app's files folder on that volume.
     */
    public static List<File> getStorage(Activity activity) {
        List<File> storage = new ArrayList<>();
        storage.add(activity.getExternalFilesDir(null));
        storage.add(Environment.getExternalStorageDirectory());

        File[] appDirs = activity.getExternalFilesDirs(null);
        for (int i = 1; i < appDirs.length; i++) {
            // an unmounted volume gives null
            if (appDirs[i] != null) {
                String path = appDirs[i].getPath();
                int appPart = path.indexOf("/Android/data/");
                storage.add(appPart > 0 ? new File(path.substring(0, appPart)) : appDirs[i]);
            }
        }
        return storage;
    }

    /**
     * Size in 1024 steps with at most one decimal: 0 gives "0 B", 1536 "1.5 KB", 1048576 "1 MB".
     */
    public static String readableFileSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * Shows text in a Snackbar over view for duration (a Snackbar.LENGTH_* value) with the
     * background colour resource colorRes.
     */
    public static void showSnackbar(Context context, View view, String text, int duration, int colorRes) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, colorRes));
        snackbar.show();
    }
}
