package com.britedor.baseapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britedor.baseapplet.crusher.Crash;
import com.britedor.baseapplet.crusher.CrashCrusher;
import com.britedor.utils.BALog;
import com.britedor.utils.crusher.SQLiteHelper;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;
import standin.WebService;

/** J7: an uncaught exception becomes a crash row (with the session's names); the next start sends it to the crash endpoint and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    @Test
    public void uncaughtExceptionIsStoredThenSentOnNextStart() throws Exception {
        WebService.start();
        StandIn.configure("reset");
        Context context = RuntimeEnvironment.getApplication();
        BALog.LogInitialInfo(context);
        BALog.WriteToLog("[Test] just before the crash");
        // The technician and session names are written as a running session would write them, so
        // the crash row has to pick them up from these preferences.
        context.getSharedPreferences("crashCrusher", 0).edit().putString("techname", "Alice").putString("sessionid", "S7").apply(); // as a session sets them

        TimeZone zone = TimeZone.getDefault(); // the crash comes at 15h local time
        // Shifts the default zone so the local clock reads 15h. For example, at 09h UTC the zone
        // becomes "GMT+6", giving 15:00 local; at 20h UTC it becomes "GMT-5".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        SessionHarness.uncaught(new IllegalStateException("boom", new ArithmeticException("/ by zero")));
        // Restored straight after the crash, so only the stored crash sees the shifted zone.
        TimeZone.setDefault(zone);
        SQLiteHelper helper = new SQLiteHelper(context);
        assertEquals(1, helper.ReadElementsAllFromDB(helper.getWritableDatabase()).size());
        assertTrue(context.getSharedPreferences("crashCrusher", 0).getBoolean("crashHappen", false));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Both conditions are needed: the crash has reached the endpoint, and it has also been
        // deleted locally.
        MainActivityTest.await(() -> !StandIn.crashes.isEmpty() && helper.ReadElementsAllFromDB(helper.getWritableDatabase()).isEmpty());
        Map<String, String> crash = StandIn.crashes.get(0);
        assertTrue(crash.get("error_description").startsWith("java.lang.IllegalStateException: boom"));
        // The reason joins the message with the file and method of the frame that threw.
        assertTrue(crash.get("error_reason").equals("boom || CrashCaptureTest.java method: uncaughtExceptionIsStoredThenSentOnNextStart()"));
        assertTrue(crash.get("logs").contains("[Test] just before the crash"));
        assertEquals(BuildConfig.VERSION_NAME, crash.get("app_version"));
        assertEquals("Alice", crash.get("tech_name"));
        assertEquals("S7", crash.get("session_id"));
        // Hour 16 is also accepted in case the clock passes the hour between reading UTC and the
        // crash.
        assertTrue(crash.get("date_local"), crash.get("date_local").matches("\\d{4}-\\d\\d-\\d\\d 1[56]:\\d\\d:\\d\\d"));
        assertTrue(crash.get("line").matches("\\d+") && crash.get("free_disk").matches("\\d+"));

        CrashCrusher crusher = new CrashCrusher(context); // a crash comes while stored ones are being sent
        for (int i = 0; i < 5; i++) crusher.AddNewCrash(new Crash());
        crusher.sendCrashesToServer();
        MainActivityTest.await(() -> StandIn.crashes.size() > 2);
        crusher.AddNewCrash(new Crash());
        // Only the crash added during the send is expected to remain in the table.
        assertEquals(1, helper.ReadElementsAllFromDB(helper.getWritableDatabase()).size());
        helper.close();
    }
}
