package com.britedor.baseapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.britedor.utils.BALog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;
import standin.WebService;

/** J1-J5: MainActivity as the app starts it, talking to the web service stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void standIn() throws Exception {
        WebService.start();
        StandIn.configure("reset");
    }

    /** J1 */
    @Test
    public void startInstallsCrashHandlerShowsFormWritesLogAndPrunesOldOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BALog.LogInitialInfo(context); // to learn the log's folder and name; the start below writes and prunes
        File logs = new File(BALog.GetPath()[0]);
        String name = BALog.GetPath()[1];
        assertEquals(new File(context.getExternalFilesDir(""), "Logs"), logs);
        for (int day = 1; day <= 17; day++) {
            File old = new File(logs, name + String.format(" %02d-01-2020.log", day));
            Files.writeString(old.toPath(), "old");
            old.setLastModified(1577836800000L + day * 86400000L);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(App.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
        assertTrue(activity.findViewById(R.id.etPin).isShown());
        assertTrue(activity.findViewById(R.id.btnSendRequest).isShown());
        File today = new File(logs, name + " " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".log");
        assertTrue(Files.readString(today.toPath()).contains(name + " Version - " + BuildConfig.VERSION_NAME + " - " + BuildConfig.VERSION_CODE));
        assertEquals(15, logs.list().length);
        assertFalse(new File(logs, name + " 01-01-2020.log").exists());
        assertFalse(new File(logs, name + " 03-01-2020.log").exists());
        assertTrue(new File(logs, name + " 04-01-2020.log").exists());
    }

    /** J2: the PIN field groups digits; Send's network, PIN length and email checks; a PIN with no region. */
    @Test
    public void pinFieldAndSendChecks() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText pin = activity.findViewById(R.id.etPin);
        pin.setText("1234567");
        assertEquals("123 456 7", pin.getText().toString());
        activity.findViewById(R.id.ibClearPin).performClick();
        assertEquals("", pin.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ibClearPin).getVisibility());

        assertEquals(activity.getString(R.string.invalid_pin), send("12345", ""));
        assertEquals(activity.getString(R.string.invalid_email), send("123456", "not-an-address"));
        assertEquals(activity.getString(R.string.invalid_email), send("1234567", "a@"));
        assertEquals(activity.getString(R.string.unknow_pinerror), send("99999999", "ann@example.com")); // no region for it
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.not_internet_available), send("1234567", ""));
    }

    /** Types the PIN and email into a new form, presses Send and returns the snackbar's text. */
    private static String send(String pin, String email) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etPin)).setText(pin);
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        activity.findViewById(R.id.btnSendRequest).performClick();
        await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        String text = ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        // the snackbar's time runs out, so the next one shows at once: one that waits for another is held only weakly, and may be collected
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        return text;
    }

    /** J2: region lookup, verifyserver, the settings stored and the session screen opened. */
    @Test
    public void validPinStoresSettingsAndOpensApplet() throws Exception {
        StandIn.gatewayPort = 4711;
        StandIn.configure("pin", "1234567");
        StandIn.configure("ssign", "on");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etPin)).setText("1234567");
        ((EditText) activity.findViewById(R.id.etName)).setText("Ann");
        activity.findViewById(R.id.btnSendRequest).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Applet.class.getName(), intent.getComponent().getClassName());
        assertEquals("eu", intent.getStringExtra("region"));
        StandIn.Session session = StandIn.sessions.values().iterator().next();
        SharedPreferences settings = activity.getSharedPreferences("serverSettings", 0);
        assertEquals(session.serverUniqueId, settings.getString("serverUniqueID", ""));
        assertEquals(session.serverId, settings.getString("serverid", ""));
        assertEquals(session.serverPassword, settings.getString("serverpasswd", ""));
        assertEquals("127.0.0.1", settings.getString("gatewayip", ""));
        assertEquals("4711", settings.getString("gatewaytcpport", ""));
        assertEquals(session.agentSignSid, settings.getString("agentSignSid", ""));
        assertTrue(settings.getString("agentPrivateKey", "").length() > 200);
        assertEquals("Ann", settings.getString("nickname", ""));
        assertEquals(session.serverId, activity.getSharedPreferences("crashCrusher", 0).getString("serverid", ""));
    }

    /** J2: a refused PIN shows the server's title and message: Yes/No with URLs for errortype 2, else Ok. */
    @Test
    public void refusedPinShowsTheServersDialog() throws Exception {
        AlertDialog dialog = request("123456");
        assertEquals("Invalid PIN", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("123456"));
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        StandIn.configure("ask", "7654321");
        dialog = request("7654321");
        assertEquals("No technician available", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().endsWith("leavemessage.php?pin=7654321"));
        assertTrue(StandIn.sessions.isEmpty());
    }

    private static AlertDialog request(String pin) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etPin)).setText(pin);
        Object before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btnSendRequest).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** J3 */
    @Test
    public void disclaimerShowsHtmlWithLinks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnDisclaimer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.disclaimer_title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length > 0);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    /** J4: advanced options open and close, remembered; the stage checkbox is stored and shown again. */
    @Test
    public void advancedOptionsAndStageAreRemembered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View options = activity.findViewById(R.id.llAdvancedOptions);
        assertEquals(View.GONE, options.getVisibility());
        activity.findViewById(R.id.btnAdvancedOptions).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        ((CheckBox) activity.findViewById(R.id.cbStage)).setChecked(true);
        assertTrue(activity.getSharedPreferences("appSettings", 0).getBoolean("is_stage", false));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAdvancedOptions).getVisibility());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbStage)).isChecked());
        activity.findViewById(R.id.ibAdvancedOptionsExpand).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertEquals(View.GONE, activity.findViewById(R.id.llAdvancedOptions).getVisibility());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.llAdvancedOptions).isShown());
    }

    /** J5: the dark theme menu item on both screens, remembered. */
    @Test
    public void darkThemeToggleIsRemembered() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.darkTheme);
        int black = ContextCompat.getColor(activity, R.color.Black);
        assertEquals(black, ((ColorDrawable) activity.findViewById(R.id.rootView).getBackground()).getColor());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(black, ((ColorDrawable) activity.findViewById(R.id.rootView).getBackground()).getColor());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.darkTheme).isChecked());

        Applet applet = Robolectric.buildActivity(Applet.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null); // its server settings' answer: no session, so Ok closes it
        assertEquals(black, ((ColorDrawable) applet.findViewById(R.id.clRoot).getBackground()).getColor());
        RoboMenuItem item = new RoboMenuItem(R.id.darkTheme);
        item.setChecked(true); // as the session's menu shows it
        applet.onOptionsItemSelected(item);
        assertFalse(applet.getSharedPreferences("appSettings", 0).getBoolean("darkTheme", true));
        assertEquals(ContextCompat.getColor(applet, R.color.White), ((ColorDrawable) applet.findViewById(R.id.clRoot).getBackground()).getColor());
    }

    /** Lets loopj's answers (posted to the main looper) run until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
