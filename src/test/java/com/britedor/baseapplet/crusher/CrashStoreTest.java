package com.britedor.baseapplet.crusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.britedor.utils.BALog;
import com.britedor.utils.crusher.SQLiteHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7: App builds a Crash and hands it to CrashCrusher; the row comes back for sending, then goes. */
@RunWith(RobolectricTestRunner.class)
public class CrashStoreTest {

    @Test
    public void crashRowIsStoredReadBackAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        BALog.LogInitialInfo(context); // as the app starts: logs go to <external files>/Logs
        Crash crash = new Crash("7", "Maker Model Brand", "display 1", "Tech", "server 9", "session 3",
                "java.lang.IllegalStateException: boom", "last log", "boom || A.java method: b()", "42", context);
        assertTrue(new CrashCrusher(context).AddNewCrash(crash));

        SQLiteHelper helper = new SQLiteHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Crash> rows = helper.ReadElementsAllFromDB(db);
        assertEquals(1, rows.size());
        Crash row = rows.get(0);
        assertEquals(crash.os_name, row.os_name);
        assertEquals("Tech", row.tech_name);
        assertEquals("session 3", row.session_id);
        assertEquals("java.lang.IllegalStateException: boom", row.error_description);
        assertEquals("last log", row.logs);
        assertEquals("42", row.error_line);
        assertTrue(row.free_disk.matches("\\d+"));
        assertEquals(crash.screen_resolution_h, row.screen_resolution_h);
        assertEquals("", row.computer_name);

        helper.DeleteFromElement(row.crash_id, db);
        assertEquals(0, helper.ReadElementsAllFromDB(db).size());
        helper.close();
    }
}
