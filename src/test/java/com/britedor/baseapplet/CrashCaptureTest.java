package com.britedor.baseapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britedor.utils.BALog;
import com.britedor.utils.crusher.SQLiteHelper;

import java.util.Map;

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
        context.getSharedPreferences("crashCrusher", 0).edit().putString("techname", "Alice").putString("sessionid", "S7").apply(); // as a session sets them

        SessionHarness.uncaught(new IllegalStateException("boom", new ArithmeticException("/ by zero")));
        SQLiteHelper helper = new SQLiteHelper(context);
        assertEquals(1, helper.ReadElementsAllFromDB(helper.getWritableDatabase()).size());
        assertTrue(context.getSharedPreferences("crashCrusher", 0).getBoolean("crashHappen", false));

        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.await(() -> !StandIn.crashes.isEmpty() && helper.ReadElementsAllFromDB(helper.getWritableDatabase()).isEmpty());
        Map<String, String> crash = StandIn.crashes.get(0);
        assertTrue(crash.get("error_description").startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(crash.get("error_reason").equals("boom || CrashCaptureTest.java method: uncaughtExceptionIsStoredThenSentOnNextStart()"));
        assertTrue(crash.get("logs").contains("[Test] just before the crash"));
        assertEquals(BuildConfig.VERSION_NAME, crash.get("app_version"));
        assertEquals("Alice", crash.get("tech_name"));
        assertEquals("S7", crash.get("session_id"));
        assertTrue(crash.get("line").matches("\\d+") && crash.get("free_disk").matches("\\d+"));
        helper.close();
    }
}
