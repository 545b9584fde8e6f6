package com.britedor.baseapplet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.util.List;

public class PermissionUtils {

    /**
     * Below API 23 permissions are granted at install, so true is returned without checking.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = context.checkSelfPermission(permission);
            isGranted = (result == PackageManager.PERMISSION_GRANTED);
        }

        return isGranted;
    }

    /**
     * Below API 23 nothing is requested and no result callback follows.
     */
    public static void requestPermissions(Fragment fragment, List<String> permissions, int requestId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions.toArray(new String[0]), requestId);
        }
    }

    public static void requestPermissions(Activity activity, List<String> permissions, int requestId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions.toArray(new String[0]), requestId);
        }
    }

    /**
     * An empty array yields true. Only PERMISSION_DENIED counts as a refusal.
     */
    public static boolean isAllGranted(int[] grantResults) {
        boolean isAllGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
                break;
            }
        }

        return isAllGranted;
    }
}
