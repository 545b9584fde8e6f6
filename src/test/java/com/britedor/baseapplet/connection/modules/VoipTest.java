package com.britedor.baseapplet.connection.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.network.WSDefs;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.utils.BALog;
import com.britedor.utils.opus.OpusDecoder;
import com.britedor.utils.opus.OpusEncoder;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoipTest {

    @Rule public TemporaryFolder logs = new TemporaryFolder();

    private final BlockingQueue<Object[]> sent = new LinkedBlockingQueue<>();
    private VoipProcessor processor;

    /** 20 ms of a 440 Hz stereo tone, 16-bit little-endian, at 48 kHz. */
    static byte[] tone(int frame) {
        byte[] pcm = new byte[3840];
        for (int i = 0; i < 960; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48000));
            for (int c = 0; c < 2; c++) {
                pcm[4 * i + 2 * c] = (byte) s;
                pcm[4 * i + 2 * c + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    static double energy(short[] pcm, int n) {
        double e = 0;
        for (int i = 0; i < n; i++) e += (double) pcm[i] * pcm[i];
        return e / n;
    }

    private Object[] next(int type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] m = sent.poll(20, TimeUnit.MILLISECONDS);
            if (m != null && (int) m[0] == type) return m;
        }
        return null;
    }

    /** As the reader does: on its own thread. */
    private void tech(int type, byte[] content) throws InterruptedException {
        PacketDecoded p = new PacketDecoded();
        p.packetType = type;
        p.content = content;
        Thread reader = new Thread(() -> processor.RoutePacket(p));
        reader.start();
        reader.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callOpensAfterPermissionCarriesOpusBothWaysHonoursMuteAndCloses() throws Exception {
        BALog.INSTANCE.setDirectory(logs.getRoot() + "/");
        WSDefs.COMSERVER_BASE_URL = "http://127.0.0.1:9/";
        // the microphone gives the tone in real time; what the app plays is collected
        int[] frame = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException ignored) { }
                byte[] pcm = tone(frame[0]++);
                int n = Math.min(size, pcm.length);
                System.arraycopy(pcm, 0, data, offset, n);
                return n;
            }
        });
        BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));

        Applet applet = Robolectric.buildActivity(Applet.class).setup().get();
        BAGWTCPCom conn = new BAGWTCPCom(applet);
        TCPWriter writer = new TCPWriter(null, null, conn) {
            @Override
            public void sendMessage(int type, byte[] data) {
                sent.add(new Object[] {type, data});
            }
        };
        conn.writer = writer;
        processor = conn.voipProcessor = new VoipProcessor(conn, writer);
        applet.gatewayConn = conn;

        // the technician opens the call: without the microphone permission only the sheet shows
        tech(288, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(applet.voip.isVisible());
        ViewFlipper flipper = applet.voip.getView().findViewById(R.id.viewFlipper);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(sent.isEmpty());

        shadowOf(applet.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        applet.voip.getView().findViewById(R.id.btnGiveAccess).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("<VOIP_CALL_STARTED/><PLAYBACK_ON/><RECORDING_ON/>", new String((byte[]) next(288)[1]));

        // the microphone starts muted; unmuted, its tone goes out as Opus the technician decodes
        assertTrue(conn.voipProcessor.recordMuted);
        applet.voip.getView().findViewById(R.id.ibMicro).performClick();
        OpusDecoder decoder = new OpusDecoder();
        decoder.init(48000, 2, OpusDecoder.OPUS_APPLICATION_VOIP);
        short[] pcm = new short[1920];
        double e = 0;
        for (int i = 0; i < 10; i++) e = energy(pcm, 2 * decoder.decode((byte[]) next(289)[1], pcm));
        assertTrue("decoded energy " + e, e > 8000.0 * 8000 / 2 * 0.5);
        assertTrue(((ProgressBar) applet.voip.getView().findViewById(R.id.pbMicro)).getProgress() > 15);

        // the technician's Opus is decoded and played at the chosen volume
        OpusEncoder encoder = new OpusEncoder();
        encoder.init(48000, 2, OpusDecoder.OPUS_APPLICATION_VOIP);
        byte[] out = new byte[3840];
        for (int i = 0; i < 10; i++) tech(289, Arrays.copyOf(out, encoder.encode(tone(i), 960, out)));
        for (int i = 0; i < 10; i++) e = energy(samples(played.poll(5, TimeUnit.SECONDS)), 1920);
        assertTrue("played energy " + e, e > 8000.0 * 8000 / 2 * 0.5);
        ((SeekBar) applet.voip.getView().findViewById(R.id.sbPlayVolume)).setProgress(50);
        tech(289, Arrays.copyOf(out, encoder.encode(tone(10), 960, out)));
        double half = energy(samples(played.poll(5, TimeUnit.SECONDS)), 1920);
        assertTrue("half volume energy " + half, Math.abs(half / e - 0.25) < 0.1);
        // a muted speaker plays nothing
        applet.voip.getView().findViewById(R.id.ibSpeaker).performClick();
        tech(289, Arrays.copyOf(out, encoder.encode(tone(11), 960, out)));
        assertNull(played.poll(300, TimeUnit.MILLISECONDS));

        // the notification's toggles: microphone back to muted, loudspeaker instead of the earpiece
        AudioManager audio = (AudioManager) applet.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        applet.sendBroadcast(new Intent(VoipProcessor.MUTE_MICRO_ACTION).setPackage(applet.getPackageName()));
        applet.sendBroadcast(new Intent(VoipProcessor.PHONE_SPEAKER_ACTION).setPackage(applet.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(conn.voipProcessor.recordMuted);
        assertTrue(audio.isSpeakerphoneOn());
        sent.clear();
        assertNull(next(289));

        // the technician closes the call
        tech(290, new byte[0]);
        assertEquals("<RECORDING_STOPPED/>", new String((byte[]) next(290)[1]));
        assertFalse(applet.voip.isVisible());
        assertNull(conn.voipProcessor.voipPlay);
    }

    private static short[] samples(byte[] pcm) {
        short[] s = new short[pcm.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        return s;
    }
}
