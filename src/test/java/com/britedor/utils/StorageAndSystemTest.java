package com.britedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.britedor.baseapplet.connection.systeminfo.MemoryInfo;
import com.britedor.baseapplet.connection.systeminfo.StorageInfo;
import com.britedor.baseapplet.utils.Top;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Storage roots (J6), drive sizes and top (J11) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndSystemTest {

    @Before
    public void logAsTheAppDoes() {
        BALog.LogInitialInfo(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStorageRootHoldsBalogsLogsFolder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<File> roots = UtilsJava.getStorage(activity);
        assertEquals(activity.getExternalFilesDir(null), roots.get(0));
        assertEquals(Environment.getExternalStorageDirectory(), roots.get(1));
        assertTrue(new File(roots.get(0), "Logs").list().length > 0);
    }

    @Test
    public void drivesAreMeasuredInBytesAndThisMachineHasNoRemovableOne() {
        MemoryInfo internal = StorageInfo.getStorage();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), internal.getPath());
        long total = Long.parseLong(internal.getTotal_ram());
        long free = Long.parseLong(internal.getFree_ram());
        assertTrue(total > 0 && free >= 0 && free <= total);
        assertEquals("0", StorageInfo.getExternalStorage().getTotal_ram());
    }

    @Test
    public void topOutputThisMachineCannotParseStillGivesAParser() {
        assertNull(Top.getTop().getCpu("no.such.process"));
    }
}
