/*
 * Runs one VoIP call from start to close and checks its sound both ways. Each buffer the app plays
 * reaches the test through a ShadowAudioTrack listener that pushes it onto a blocking queue. The
 * helpers compare each buffer's mean-square energy with that of the known tone. The steps must run
 * in this order because each depends on the state the one before leaves: permission before the
 * call opens, unmuting before sent audio is read, and the close last.
 */
package com.britedor.baseapplet.connection.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.SessionHarness;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.utils.opus.OpusDecoder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.Microphone;

/** J16: a VoIP call with the technician stand-in; both it and the microphone stand-in give a 440 Hz tone. */
@RunWith(RobolectricTestRunner.class)
public class VoipTest {

    /**
     * The harness rule provides the running applet, the technician-side commands and the packet
     * waits used throughout.
     */
    @Rule public SessionHarness session = new SessionHarness();

    /** Mean square of 16-bit little-endian samples. */
    static double energy(byte[] pcm) {
        double e = 0;
        // Each sample is built low byte first. Masking the low byte with 0xFF stops sign
        // extension, while the high byte keeps its sign through the cast to short. For example,
        // bytes 0x00, 0x80 give -32768, which adds 2^30. A trailing odd byte is skipped.
        for (int i = 0; i + 1 < pcm.length; i += 2) e += Math.pow((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)), 2);
        // Divides by the count of whole samples; an empty or one-byte buffer gives 0.0 / 0, which
        // is NaN.
        return e / (pcm.length / 2);
    }

    /** The next played frame (failing after a generous wait). */
    private static byte[] next(BlockingQueue<byte[]> played) throws InterruptedException {
        // poll returns null on timeout, and the assertion turns that into a clear failure instead
        // of a later NullPointerException.
        byte[] frame = played.poll(20, TimeUnit.SECONDS);
        assertNotNull("a played frame", frame);
        return frame;
    }

    /** Mean square of 5 frames played after one near this level (frames played before a change pass by first). */
    private static double playing(BlockingQueue<byte[]> played, double level) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Discards frames until one is within 30% of the expected level, so frames queued at the
        // old volume pass by. With level 1000, a frame at 1250 (ratio off by 0.25) stops the loop,
        // and one at 1400 does not.
        while (Math.abs(energy(next(played)) / level - 1) > 0.3)
            assertTrue("frames near " + level, System.currentTimeMillis() < end);
        double e = 0;
        // Averages five further frames to smooth out variation from frame to frame.
        for (int i = 0; i < 5; i++) e += energy(next(played));
        return e / 5;
    }

    /** Nothing plays for 300 ms. */
    private static boolean silent(BlockingQueue<byte[]> played) {
        // Clearing first drops frames queued before the change, so only new playback counts.
        played.clear();
        try {
            // True when no frame arrives within 300 ms; session.until retries this until it holds.
            return played.poll(300, TimeUnit.MILLISECONDS) == null;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void callOpensAfterPermissionCarriesOpusBothWaysHonoursMuteAndCloses() throws Exception {
        BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        // Registered before the session starts, so no played buffer is missed.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        Applet applet = session.start();

        // without the microphone permission the sheet asks for it; nothing starts
        session.tech("voip", "start");
        session.until(() -> applet.voip.isVisible(), "the VoIP sheet");
        ViewFlipper flipper = applet.voip.getView().findViewById(R.id.viewFlipper);
        // Child 0 is the permission request; after the grant the flipper shows child 1.
        assertEquals(0, flipper.getDisplayedChild());
        applet.voip.getView().findViewById(R.id.btnGiveAccess).performClick();
        session.grant(Manifest.permission.RECORD_AUDIO);
        session.idle();
        assertEquals(1, flipper.getDisplayedChild());
        session.packet(PacketTypes.PCK_VOIP_CALL_OPEN, "<VOIP_CALL_STARTED/><PLAYBACK_ON/><RECORDING_ON/>");

        // the technician's tone plays, at the chosen volume
        double tone = Microphone.AMPLITUDE * Microphone.AMPLITUDE / 2.0;
        // A sine of amplitude A has mean square A²/2, the energy expected at full volume.
        double full = playing(played, tone);
        assertEquals(1, full / tone, 0.3);
        ((SeekBar) applet.voip.getView().findViewById(R.id.sbPlayVolume)).setProgress(50);
        // The assertion expects progress 50 to quarter the energy, that is, to halve the
        // amplitude. playing() is given full/4 so that frames still at full volume are skipped.
        assertEquals(0.25, playing(played, full / 4) / full, 0.08);
        session.until(() -> ((ProgressBar) applet.voip.getView().findViewById(R.id.pbSpeaker)).getProgress() > 5, "the play level");

        // the microphone starts muted; unmuted, its tone reaches the technician as Opus
        assertTrue(session.conn().voipProcessor.recordMuted);
        applet.voip.getView().findViewById(R.id.ibMicro).performClick();
        OpusDecoder decoder = new OpusDecoder();
        // The decoder runs at 48 kHz with 2 channels, so the 1920-sample buffer holds 960 frames
        // per channel.
        decoder.init(48000, 2, OpusDecoder.OPUS_APPLICATION_VOIP);
        short[] pcm = new short[1920];
        double sent = 0;
        for (int i = 0; i < 10; i++) {
            // decode returns samples per channel, and doubling that gives the interleaved count.
            // Ten packets are decoded so the decoder settles, but sent is reset on each pass, so
            // only the last packet's mean square is kept.
            int n = 2 * decoder.decode(session.packet(PacketTypes.PCK_VOIP_CALL_DATA).content, pcm);
            sent = 0;
            for (int j = 0; j < n; j++) sent += (double) pcm[j] * pcm[j] / n;
        }
        // The decoded energy must be within 30% of the tone's A²/2.
        assertTrue("sent " + sent, Math.abs(sent / (Microphone.AMPLITUDE * Microphone.AMPLITUDE / 2.0) - 1) < 0.3);
        session.until(() -> ((ProgressBar) applet.voip.getView().findViewById(R.id.pbMicro)).getProgress() > 15, "the record level");

        // a muted speaker plays nothing
        applet.voip.getView().findViewById(R.id.ibSpeaker).performClick();
        // silent() clears the queue on each try, so this passes only once playback has stopped for
        // a full 300 ms.
        session.until(() -> silent(played), "the muted speaker's silence");

        // the notification's toggles: microphone muted again, loudspeaker instead of the earpiece
        AudioManager audio = (AudioManager) applet.getSystemService(Context.AUDIO_SERVICE);
        // The earpiece is the route before the toggle.
        assertFalse(audio.isSpeakerphoneOn());
        // setPackage makes both broadcasts explicit, aimed at the applet's own receivers.
        applet.sendBroadcast(new Intent(VoipProcessor.MUTE_MICRO_ACTION).setPackage(applet.getPackageName()));
        applet.sendBroadcast(new Intent(VoipProcessor.PHONE_SPEAKER_ACTION).setPackage(applet.getPackageName()));
        // idle lets the receivers run before the state is checked.
        session.idle();
        assertTrue(session.conn().voipProcessor.recordMuted);
        assertTrue(audio.isSpeakerphoneOn());

        // the technician closes the call
        session.tech("voip", "stop");
        session.packet(PacketTypes.PCK_VOIP_CALL_CLOSE, "<RECORDING_STOPPED/>");
        session.until(() -> !applet.voip.isVisible(), "the sheet to close");
        // Closing the call releases the player reference.
        assertNull(session.conn().voipProcessor.voipPlay);
    }
}
