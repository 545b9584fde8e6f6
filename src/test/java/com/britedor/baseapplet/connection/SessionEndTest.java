/*
 * Exercises the ways a running session ends: the toolbar close dialog, the cancel-request button,
 * the technician ending it, and a dropped connection. Each test starts a session through the
 * SessionHarness rule and then drives the Applet's views or sends a technician command. It then
 * checks the packets the app sends and the flags of the connection object from session.conn().
 */
package com.britedor.baseapplet.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.SessionHarness;
import com.britedor.baseapplet.connection.structs.PacketTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Gateway;

/** J9: the ends of a session. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    /**
     * A fresh harness for each test. The session, the packets and the dialogs below all go through
     * it.
     */
    @Rule public SessionHarness session = new SessionHarness();

    /**
     * Expects the next hidden system-info message from the app to be the client-closed marker set
     * to TRUE. Both paths that end the session must send it.
     */
    private void closedByClient() {
        session.packet(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE, "<APPLET_CLOSED_BY_CLIENT>TRUE");
    }

    @Test
    public void toolbarCloseDialogCancelsEndsTheSessionAndExits() {
        Applet applet = session.start();
        applet.findViewById(R.id.ivToolbarClose).performClick();
        session.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("End session", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The negative button only cancels. The dialog must close with nothing else changed.
        session.dialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());

        applet.findViewById(R.id.ivToolbarClose).performClick();
        // The neutral button ends the session but keeps the screen. After the client-closed
        // message, endSession must turn on while the activity is not finishing.
        session.dialog(DialogInterface.BUTTON_NEUTRAL);
        closedByClient();
        session.until(() -> session.conn().endSession, "the end of the session");
        assertFalse(applet.isFinishing());

        applet.findViewById(R.id.ivToolbarClose).performClick();
        // The positive button closes the app outright, so the activity must be finishing.
        session.dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(applet.isFinishing());
    }

    @Test
    public void cancelRequestEndsTheSessionAndCloses() {
        Applet applet = session.start();
        applet.findViewById(R.id.btnCancelRequest).performClick();
        closedByClient();
        // Unlike the neutral button, cancelling the request makes the activity finish at once. The
        // gateway connection's die flag must follow.
        assertTrue(applet.isFinishing());
        session.until(() -> applet.gatewayConn.die, "the connection to end");
    }

    @Test
    public void technicianEndsTheSession() throws Exception {
        session.start();
        // Kept so the end of the test can check that no reconnection replaced this technician
        // connection.
        Gateway tech = Gateway.tech;
        session.tech("end");
        session.until(() -> session.shows("The session is over."), "the chat saying so");
        session.until(() -> session.conn().die, "the connection to end");
        // Leaves time for any reconnection to happen, so the assertSame below shows that none did.
        session.waitFor(1500);
        assertSame(tech, Gateway.tech);
    }

    @Test
    public void droppedConnectionReconnectsEachTime() throws Exception {
        session.start();
        // Two drops in a row show that reconnection works again after the first one.
        for (int drop = 0; drop < 2; drop++) {
            Gateway before = Gateway.tech;
            session.tech("drop");
            session.until(() -> session.shows("The connection was lost. Reconnecting…"), "the chat saying so");
            // A new technician Gateway object that is ready marks the reconnection. The app must
            // then send its nickname, ending in 's User, on the new connection.
            session.until(() -> Gateway.tech != before && Gateway.tech.ready, "the reconnection");
            assertTrue(Gateway.text(session.packet(PacketTypes.PCK_CHAT_PEER_NICKNAME)).endsWith("'s User"));
        }
        // Once the drops are over, the reconnecting flag must clear and the connection must not be
        // marked dead.
        session.until(() -> !session.conn().reconnecting, "the session screen back");
        assertFalse(session.conn().die);
    }
}
