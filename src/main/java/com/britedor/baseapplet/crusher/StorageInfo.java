package com.britedor.baseapplet.crusher;

import android.os.Environment;
import android.os.StatFs;

import com.britedor.utils.BALog;
import com.britedor.utils.crusher.StorageOptions;

import java.io.File;
import java.util.ArrayList;

public class StorageInfo {

	/**
	 * Returns free space in bytes as a decimal string, or an empty string if any step throws.
	 */
	public static String getStorage() {
        String result = "";
		try {
			String path;

			// Non-removable external storage is measured; when it is removable, the data directory
			// is measured instead.
			if (!Environment.isExternalStorageRemovable()) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				path = Environment.getDataDirectory().getAbsolutePath();
			}

			StatFs statFs = new StatFs(path);
			File stat = new File(path);
			result = String.valueOf(stat.getFreeSpace());

		} catch (Exception error) {
			BALog.WriteToLog("[StorageInfo] - Error getting free space: " + error.getMessage());
		}
		return result;
	}

	/**
	 * Returns free bytes of removable storage as a decimal string: "0" when none is found, an
	 * empty string on an exception.
	 */
	public static String getExternalStorage() {

		String result = "";

		try {

				ArrayList<String> storageSources = new ArrayList<String>();
				ArrayList<String> removableSources = new ArrayList<String> ();
				storageSources.clear();
				removableSources.clear();

				String path = "";

				if (Environment.isExternalStorageRemovable()) {
					path = Environment.getExternalStorageDirectory().getAbsolutePath();
				} else {

					// collect the storage mounts other than the built-in sdcard paths
					StorageOptions storage = new StorageOptions();
					storageSources = storage.determineStorageOptions();
				    if (storageSources.size() > 0) {
					    for (int i = 0; i < storageSources.size(); i++) {
						    // These two paths count as built-in storage and are never reported as
						    // removable.
						    if (!storageSources.get(i).equals("/mnt/sdcard") && !storageSources.get(i).equals("/storage/sdcard0")) {
							    removableSources.add(storageSources.get(i));
						    }
						}
				    }
				}

		// The path is non-empty only when primary external storage is removable, so that case wins
		// over the mount list.
		if (!path.equals("")) {
			File stat2 = new File(path);
			StatFs statFs2 = new StatFs(path);

			long totalSpace = 0;
            totalSpace = stat2.getTotalSpace();

			result = String.valueOf(stat2.getFreeSpace());
		} else if (removableSources.size() > 0) {

			// Each source overwrites the result, so the last source's free space is the one
			// returned.
			for (int i = 0; i < removableSources.size(); i++) {

				path = removableSources.get(i);

				File stat = new File(path);
				StatFs statFs = new StatFs(path);

				long totalSpace = 0;
				totalSpace = stat.getTotalSpace();

				result = String.valueOf(stat.getFreeSpace());

			}
		} else {
			result = "0";
		}

		} catch (Exception error) {
			BALog.WriteToLog("[StorageInfo::getExternalStorage]- Coudln't get sdcard info: " + error.getMessage());
		}
		
		return result;
	}
}
