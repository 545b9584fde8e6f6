/*
 * Covers the session modules a technician drives besides the desktop. These are chat with typing
 * indicators, a notification while the app is away, system information answers, the refused shell,
 * and the laser pointer overlay. Each test starts a session through the harness and sends
 * technician commands with session.tech. It then checks the packets the app sends back and the
 * views, notifications and windows it shows.
 */
package com.britedor.baseapplet.connection.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.SessionHarness;
import com.britedor.baseapplet.connection.structs.PacketTypes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.Gateway;
import standin.WebService;

/** J10, J11, J14, J15: chat, system info, laser pointer and command line in a running session. */
@RunWith(RobolectricTestRunner.class)
public class SessionModulesTest {

    @Rule public SessionHarness session = new SessionHarness();

    @Test
    public void chatBothWaysWithTypingAndANotificationWhileAway() throws Exception {
        Applet applet = session.start();
        // The chat view must be visible first, so that the messages can be found on screen.
        session.until(applet.chat::isVisible, "the chat");
        session.tech("nick", "Alice");
        // The icon URL points at the local web service that the test starts.
        session.tech("icon", WebService.start() + "logo.png");
        // Once the chat processor's techIcon is set, the icon has been fetched.
        session.until(() -> session.conn().chatProcessor.techIcon != null, "the technician's icon");
        session.tech("chat", "Hello, how can I help?");
        session.until(() -> session.shows("Hello, how can I help?"), "the technician's message");
        // The nickname produces a line naming the technician and makes the technician's icon view
        // shown.
        assertTrue(session.shows("You are now talking to Alice."));
        assertTrue(applet.findViewById(R.id.ivTech).isShown());

        View dots = applet.findViewById(R.id.ivThreeDot);
        session.tech("typing", "on");
        // Typing on and off switch the dots between VISIBLE and INVISIBLE.
        session.until(() -> dots.getVisibility() == View.VISIBLE, "the typing indicator");
        session.tech("typing", "off");
        session.until(() -> dots.getVisibility() == View.INVISIBLE, "the typing indicator gone");

        ((EditText) applet.findViewById(R.id.etInput)).setText("My screen is blank");
        // Entering text must make the app announce typing before anything is sent.
        session.packet(PacketTypes.PCK_CHAT_IS_TYPING);
        applet.findViewById(R.id.fabSendMessage).performClick();
        // Sending delivers the text as a chat message, followed by a not-typing packet.
        assertEquals("My screen is blank", Gateway.text(session.packet(PacketTypes.PCK_CHAT_MESSAGE)));
        session.packet(PacketTypes.PCK_CHAT_IS_NOT_TYPING);
        session.until(() -> session.shows("My screen is blank"), "the user's message");

        NotificationManager notifications = applet.getSystemService(NotificationManager.class);
        // Counted before going home, so it can be compared once the chat is shown again.
        long timers = typingTimers();
        session.home();
        session.tech("chat", "Are you still there?");
        // With the app in the background, the technician's message becomes notification 1, with
        // the message as its text.
        session.until(() -> shadowOf(notifications).getNotification(1) != null, "the chat notification");
        assertEquals("Are you still there?", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        shadowOf(notifications).getNotification(1).contentIntent.send(); // the user taps it
        // Tapping it clears the notification and brings the same Applet back to the top.
        session.until(() -> shadowOf(notifications).getNotification(1) == null, "the notification cleared");
        assertSame(applet, session.top());
        assertTrue(session.shows("Are you still there?"));
        // the chat shown again: its typing timer replaced, not added to
        session.until(() -> typingTimers() == timers, "one typing timer");
    }

    /** Live java.util.Timer threads with a task due (a timer done with its tasks waits untimed). */
    private static long typingTimers() {
        // java.util.Timer names its threads Timer- followed by a number, so this counts only those
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.getState() != Thread.State.WAITING).count();
    }

    @Test
    public void systemInfoRequestsAreAnswered() throws Exception {
        // a device with no mobile radio, its Wi-Fi MAC not reported
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // No mobile network info and a null Wi-Fi MAC, so the network answer must still build,
        // with an empty mac element.
        WifiInfo wifi = Shadow.newInstanceOf(WifiInfo.class);
        shadowOf(wifi).setMacAddress(null);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        session.start();
        // The dashboard message the app sends at start is read off first.
        session.packet(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE, "<QUICK_DASHBOARD_INFORMATION>");
        // the dash's internal drive: its size and free space in bytes
        String[][] answers = {{"dash", "(?s)<dash><os>.*<drv><d>" + Pattern.quote("Internal Memory - " + Environment.getExternalStorageDirectory()) + "</d><ts>(\\d+)</ts><fs>(\\d+)</fs>"},
                {"proclist", "<procs><proc>"}, {"network", "(?s)<adapter><n>Wifi</n><mac></mac><ips>.*<gws><gw>"}, {"applist", "<apps><app>"}, {"servlist", "<srvcs"}};
        // Each pair is a sysinfo request and a pattern that its data packet must contain.
        for (String[] answer : answers) {
            session.tech("sysinfo", answer[0]);
            Matcher data = Pattern.compile(answer[1]).matcher(Gateway.text(session.packet(PacketTypes.PCK_SYS_INFO_DATA)));
            assertTrue(answer[0], data.find());
            // Only the dash pattern has groups. Group 1, the total, must be positive and at least
            // group 2, the free space.
            if (data.groupCount() > 0) assertTrue(Long.parseLong(data.group(1)) >= Long.parseLong(data.group(2)) && Long.parseLong(data.group(1)) > 0);
            // Each data packet is followed by an end packet.
            session.packet(PacketTypes.PCK_SYS_INFO_END);
        }
        // The windowsupdates request gets no data. It gets only the end packet and a message
        // saying it is not supported.
        session.tech("sysinfo", "windowsupdates");
        session.packet(PacketTypes.PCK_SYS_INFO_END);
        session.packet(PacketTypes.PCK_CHAT_SYS_XML_INFO_MESSAGE, "does not support");
    }

    @Test
    public void shellIsRefusedAsBlocked() throws Exception {
        session.start();
        session.tech("shell");
        // The shell request is answered with an open error that carries the blocked marker set to
        // TRUE.
        session.packet(PacketTypes.PCK_RMT_SYS_SHELL_OPEN_ERROR, "<SYSTEM_SHELL_BLOCKED>TRUE");
    }

    @Test
    public void laserPointerAfterTheOverlayPermission() throws Exception {
        Applet applet = session.start();
        session.tech("laser", "on");
        // The one-element array lets the lambda keep the request it found. The overlay settings
        // screen must be started for a result.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        session.until(() -> (request[0] = shadowOf(applet).getNextStartedActivityForResult()) != null
                && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request[0].intent.getAction()), "the overlay permission screen");
        // The overlay permission request uses request code 123.
        assertEquals(123, request[0].requestCode);

        // The permission is granted first, then the settings screen's OK result is delivered.
        session.grant(Manifest.permission.SYSTEM_ALERT_WINDOW);
        shadowOf(applet).receiveResult(request[0].intent, Activity.RESULT_OK, null);
        session.until(() -> pointer(applet) != null, "the pointer overlay");

        session.tech("laser", "move", "200", "300");
        // The coordinates are the overlay's centre. x plus half the width must be 200 and y plus
        // half the height must be 300, so a width of 40 puts x at 180.
        session.until(() -> {
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) pointer(applet).getLayoutParams();
            return at.x + at.width / 2 == 200 && at.y + at.height / 2 == 300;
        }, "the pointer at 200,300");

        session.tech("laser", "off");
        // Turning the laser off removes the overlay window.
        session.until(() -> pointer(applet) == null, "the overlay removed");
    }

    private static View pointer(Applet applet) {
        // Returns the first window of overlay type among the views added to the WindowManager, or
        // null when there is none.
        ShadowWindowManagerImpl windows = Shadow.extract(applet.getSystemService(WindowManager.class));
        for (View view : windows.getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                return view;
        return null;
    }
}
