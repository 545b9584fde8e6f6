/*
 * Covers the start of a session against the test gateway in each of its configured behaviours:
 * answer modes 1 and 2, the RC4 cipher, signed requests with a queue, password authentication and
 * local approval. StandIn.configure sets the gateway's behaviour before session.request() or
 * session.start() opens the session. The helper next then reads the packets the app sends, one
 * type at a time, so each test checks the app's side of the handshake in its order.
 */
package com.britedor.baseapplet.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.LocalApprovalDialog;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.SessionHarness;
import com.britedor.baseapplet.connection.structs.PacketTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Gateway;
import standin.StandIn;

/** J8: from Send to a running session, against the gateway and technician stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    @Rule public SessionHarness session = new SessionHarness();

    /**
     * Returns the body of the next packet of this type from the app, as text. Each call takes the
     * following packet, which the two calls in a row for the session start rely on.
     */
    private String next(int type) {
        return Gateway.text(session.packet(type));
    }

    @Test
    public void answerMode2WithAesHmacSendsTheDeviceInfoAndAnswersKeepAlive() throws Exception {
        Applet applet = session.start();

        // The device information comes in this order: a hidden quick-dashboard message, then a
        // version message, then the nickname.
        assertTrue(next(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE).startsWith("<QUICK_DASHBOARD_INFORMATION><quickdash><os>"));
        assertTrue(next(PacketTypes.PCK_CHAT_SYS_INFO_MESSAGE).startsWith("Remote SupportVersion"));
        assertTrue(next(PacketTypes.PCK_CHAT_PEER_NICKNAME).endsWith("'s User"));
        // The gateway holds a single session, and the screen must show that session's support
        // request ID.
        String requestId = StandIn.sessions.values().iterator().next().supportRequestId;
        assertEquals("Session ID: " + requestId, ((TextView) applet.findViewById(R.id.tvSessionID)).getText().toString());
        session.until(() -> ((ImageView) applet.findViewById(R.id.ivLogo)).getDrawable() != null, "the logo");

        session.tech("keepalive");
        // A keep-alive from the technician is answered with OK and a sequence number of 1.
        assertEquals("<OK/><SEQ>1</SEQ>", next(PacketTypes.PACKET_KEEPALIVE));
    }

    @Test
    public void answerMode1WithRc4() {
        // With mode 1 and RC4, reaching the nickname packet is enough to show that the handshake
        // worked.
        StandIn.configure("mode", "1");
        StandIn.configure("cipher", "rc4");
        session.start();
        assertTrue(next(PacketTypes.PCK_CHAT_PEER_NICKNAME).endsWith("'s User"));
    }

    @Test
    public void signedOpenAndWaitGoThroughTheQueue() throws Exception {
        StandIn.configure("ssign", "on");
        StandIn.configure("wait", "3");
        session.request();
        // With a wait of 3, the screen shows place 3 in the queue before any technician takes the
        // session.
        session.until(() -> session.applet() != null && session.shows("3"), "the place in the queue");
        // Kept so its endSession flag can still be checked after the applet is gone.
        BAGWTCPCom queued = session.conn();
        session.applet().findViewById(R.id.btnCancelRequest).performClick();
        // Cancelling while queued must log out. The gateway's session table empties, the screen
        // closes and the queued connection's endSession turns on.
        session.until(() -> StandIn.sessions.isEmpty() && session.applet() == null && queued.endSession, "the logout answered");

        // A second request shows that a technician taking a queued session brings it up.
        session.request();
        session.until(() -> session.applet() != null && session.shows("3"), "the place in the queue");
        session.tech("take");
        session.until(() -> Gateway.tech != null && Gateway.tech.ready, "the session");
    }

    @Test
    public void passwordAuthTakesTheRightPasswordOnly() {
        StandIn.configure("auth", "secret");
        // With password auth on, the session first starts and is then stopped, before the wrong
        // password is tried.
        session.start();
        session.stop();

        StandIn.configure("techpass", "wrong");
        session.request();
        // Each attempt with the wrong password is met with a session start packet that contains
        // AUTH_REQUIRED, twice in a row.
        assertTrue(next(PacketTypes.PACKET_SESSION_START).contains("<AUTH_REQUIRED/>"));
        assertTrue(next(PacketTypes.PACKET_SESSION_START).contains("<AUTH_REQUIRED/>"));
        session.waitFor(500);
        // After a short wait the technician is still not ready and no chat processor exists, so
        // the session never began.
        assertFalse(Gateway.tech.ready);
        assertNull(session.conn().chatProcessor);
    }

    @Test
    public void localApprovalAcceptStartsTheSessionRejectEndsIt() {
        StandIn.configure("approval", "on");
        session.request();
        // With approval on, the app first answers client-ready with WAITING and then shows the
        // approval dialog.
        assertEquals("<WAITING/>", next(PacketTypes.PACKET_CLIENT_READY));
        session.until(() -> session.top() instanceof LocalApprovalDialog, "the approval dialog");
        session.dialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting changes the client-ready answer to OK and brings up the session screen.
        assertEquals("<OK/>", next(PacketTypes.PACKET_CLIENT_READY));
        session.until(() -> session.top() instanceof Applet, "the session screen");
        session.stop();

        session.request();
        session.until(() -> session.top() instanceof LocalApprovalDialog, "the approval dialog");
        // Rejecting sends the client-closed marker instead and closes the screen. The technician
        // never becomes ready.
        session.dialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(next(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE).contains("APPLET_CLOSED_BY_CLIENT"));
        session.until(() -> session.applet() == null, "the session screen to close");
        assertFalse(Gateway.tech.ready);
    }
}
