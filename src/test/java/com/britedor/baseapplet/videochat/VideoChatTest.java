/*
 * Runs a whole video call: rejection and permission handling, media both ways, mute and camera
 * switch, window mode, and three ways a call ends. The app's packets are read with session.packet
 * and counted in Gateway.received. The SampleWrites shadow, installed through @Config, captures
 * what the call plays. The phases must run in order, since each leaves the call in the state the
 * next expects. A second test drives VideoFrameEncoder directly, with frames released just after
 * onFrame.
 */
package com.britedor.baseapplet.videochat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.SessionHarness;
import com.britedor.baseapplet.connection.modules.VideoChatProcessor;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.utils.opus.OpusDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

import standin.Gateway;
import sw.msp.videochat.threads.VideoFrameEncoder;
import sw.msp.videochat.utils.VideoPacket;

/** J17: a video call with the technician stand-in, which sends 64x48 pictures and a tone as Opus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoChatTest.SampleWrites.class)
public class VideoChatTest {

    @Rule public SessionHarness session = new SessionHarness();

    /** Robolectric's AudioTrack keeps no 16-bit sample writes (the call's player makes them): this one does. */
    @Implements(AudioTrack.class)
    public static class SampleWrites extends ShadowAudioTrack {
        /**
         * Static and copy-on-write, because writes come from the player's thread and the list is
         * shared by every track; the test clears it before a fresh check.
         */
        static final List<short[]> played = new CopyOnWriteArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copies only the written range, so later reuse of the caller's array cannot change
            // what was recorded.
            played.add(Arrays.copyOfRange(data, offset, offset + size));
            // Returns size as the count of samples written.
            return size;
        }
    }

    /** The next picture the app sends, in the stand-in codec's plain form: width, height, then the I420 planes. */
    private VideoPacket video() {
        // Parses the content of the next video-data packet the app sends.
        return VideoPacket.parse(session.packet(PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA).content);
    }

    private void click(Applet applet, int id) {
        applet.videoChatFragment.getView().findViewById(id).performClick();
        // idle runs the queued main-looper work, so the click's effects are in place for the next
        // assertion.
        session.idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static long sent(int type) {
        // Counts the packets of one type the gateway has received from the app so far.
        return Gateway.received.stream().filter(p -> p.packetType == type).count();
    }

    private static List<View> windows(Applet applet) {
        // The views the applet has added through the WindowManager, used to find the floating call
        // window.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) applet.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void callRequestedAcceptedMediaBothWaysWindowModeAndEndedFromEitherSide() throws Exception {
        Applet applet = session.start();

        // rejected; then accepted once camera and microphone are granted
        session.tech("video", "request");
        // The first request is refused with the negative button, and the app reports a rejection.
        session.dialog(DialogInterface.BUTTON_NEGATIVE);
        session.packet(PacketTypes.PCK_VIDEO_CHAT_CALL_START_REJECTED, "<REJECTED/>");
        session.tech("video", "request");
        session.dialog(DialogInterface.BUTTON_POSITIVE);
        // An empty permission result stands for a cancelled request, which also rejects the call.
        applet.onRequestPermissionsResult(Applet.REQUEST_RECORD_CAMERA_AUDIO, new String[0], new int[0]); // the request cancelled
        session.packet(PacketTypes.PCK_VIDEO_CHAT_CALL_START_REJECTED, "<REJECTED/>");
        session.tech("video", "request");
        session.dialog(DialogInterface.BUTTON_POSITIVE);
        // The third request asks for the camera and the microphone, in that order.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(applet).getLastRequestedPermission().requestedPermissions);
        session.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        session.packet(PacketTypes.PCK_VIDEO_CHAT_CALL_START_ACCEPTED, "<ACCEPTED/>");
        VideoChatProcessor processor = session.conn().videoChatProcessor;

        // started: the technician's pictures (a grey ramp) are shown and confirmed by their length, its tone played
        session.tech("video", "start");
        session.packet(PacketTypes.PCK_VIDEO_CHAT_RMT_EXT_INITIALIZED, "<INITIALIZED/>");
        session.until(() -> applet.videoChatFragment.isVisible() && processor.isStarted, "the video call");
        SurfaceViewRenderer remote = applet.videoChatFragment.getView().findViewById(R.id.remoteSurfaceView);
        session.until(() -> remote.getLastFrame() != null, "a remote picture");
        VideoFrame.I420Buffer shown = remote.getLastFrame().getBuffer();
        assertEquals(64, shown.width);
        // Neighbouring luma values of the ramp differ by 4, and the mask keeps the difference
        // unsigned if a value wraps.
        assertEquals(4, (shown.dataY[1] - shown.dataY[0]) & 0xFF);
        // A chroma byte of 128 is -128 as a Java byte.
        assertEquals((byte) 128, shown.dataV[0]);
        // The receipt starts with a little-endian long, the received length. For 64x48 I420 the
        // planes take 64*48*3/2 = 4608 bytes, and with 18 and 8 added that is 4634.
        assertEquals(18 + 8 + 64 * 48 * 3 / 2, ByteBuffer.wrap(session.packet(PacketTypes.PCK_VIDEO_CHAT_DATA_RCV_CONFIRM).content).order(ByteOrder.LITTLE_ENDIAN).getLong());
        // A non-zero sample at index 100 marks a buffer holding sound rather than silence.
        session.until(() -> SampleWrites.played.stream().anyMatch(pcm -> pcm[100] != 0), "the technician's tone played");

        // a truncated picture and a broken Opus frame are passed over: the pictures and the tone go on
        Gateway.tech.send(PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA, new byte[20]);
        Gateway.tech.send(PacketTypes.PCK_VIDEO_CHAT_AUDIO_DATA, new byte[] {(byte) 0xFF});
        // The receipt's first byte is 20, the truncated packet's length in its low byte.
        session.until(() -> session.packet(PacketTypes.PCK_VIDEO_CHAT_DATA_RCV_CONFIRM).content[0] == 20, "the truncated picture's receipt");
        // The pause lets frames already under way settle before the baseline is taken.
        session.waitFor(300);
        VideoFrame beforeBroken = remote.getLastFrame();
        SampleWrites.played.clear();
        // Requires a new frame object and newly played tone, so both paths are shown to go on
        // after the bad input.
        session.until(() -> remote.getLastFrame() != beforeBroken && SampleWrites.played.stream().anyMatch(pcm -> pcm[100] != 0), "pictures and tone after the broken ones");

        // the front camera's pictures (blue: Y 29, U 255, V 107) are encoded and sent, at the 160x120 the technician asks for; the microphone as Opus
        VideoPacket[] video = new VideoPacket[1];
        // Skips pictures sent at an earlier size; the one-element array lets the lambda keep the
        // last picture parsed.
        session.until(() -> (video[0] = video()).width == 160, "pictures of the size the technician asked for");
        // The encoded bytes start with width and height as big-endian ints, then the first Y byte
        // of the blue picture.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 160, 0, 0, 0, 120, 29}, Arrays.copyOf(video[0].encodedBytes, 9));
        // Offset 8 + 160 * 120 = 19208 is the first byte of the U plane.
        assertEquals((byte) 255, video[0].encodedBytes[8 + 160 * 120]);
        // The last byte lies in the V plane.
        assertEquals(107, video[0].encodedBytes[video[0].length - 1]);
        OpusDecoder opus = new OpusDecoder();
        opus.init(48000, 2, OpusDecoder.OPUS_APPLICATION_AUDIO);
        // 960 samples per channel at 48 kHz make 20 ms of audio.
        assertEquals(960, opus.decode(session.packet(PacketTypes.PCK_VIDEO_CHAT_AUDIO_DATA).content, new short[1920]));

        // mute stops the microphone's frames, not the pictures; switch camera turns to the back one (red: Y 76)
        click(applet, R.id.fabMute);
        // Each try takes both counts, waits 300 ms, and passes only if no audio packet but at
        // least one picture went out in between.
        session.until(() -> {
            long audio = sent(PacketTypes.PCK_VIDEO_CHAT_AUDIO_DATA), pictures = sent(PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA);
            session.waitFor(300);
            return sent(PacketTypes.PCK_VIDEO_CHAT_AUDIO_DATA) == audio && sent(PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA) > pictures;
        }, "the muted microphone's silence, the pictures going on");
        // The second click unmutes before the camera switch.
        click(applet, R.id.fabMute);
        click(applet, R.id.fabSwitchCamera);
        assertFalse(processor.isFrontFacing);
        // Offset 8 is the first Y byte; 76 is the back camera's.
        session.until(() -> video().encodedBytes[8] == 76, "the back camera's picture");

        // window mode, dragged, and back to full screen
        session.grant(Manifest.permission.SYSTEM_ALERT_WINDOW);
        click(applet, R.id.fabCollapse);
        assertFalse(applet.videoChatFragment.isAdded());
        // The last view added is the floating call window.
        View window = windows(applet).get(windows(applet).size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        touch(window, MotionEvent.ACTION_DOWN, 5, 5);
        // A drag of 40 left and 30 down is expected to set x to 40 and y to 30.
        touch(window, MotionEvent.ACTION_MOVE, 5 - 40, 5 + 30);
        assertEquals(40, params.x);
        assertEquals(30, params.y);
        window.findViewById(R.id.fullscreenButton).performClick();
        session.idle();
        assertTrue(applet.videoChatFragment.isVisible());

        // ended here: the technician is told
        click(applet, R.id.fabCancelCall);
        // Ending the call here sends the close-module packet to the technician.
        session.packet(PacketTypes.PCK_VIDEO_CHAT_RMT_CLOSE_MODULE);
        assertFalse(processor.isStarted);
        assertFalse(applet.videoChatFragment.isAdded());

        // started again, in window mode, and ended by the technician
        session.tech("video", "start");
        session.until(() -> processor.isStarted && applet.videoChatFragment.isVisible(), "the second call");
        click(applet, R.id.fabCollapse);
        // Ended by the technician while in window mode, so the window must go as well.
        session.tech("video", "stop");
        session.until(() -> !processor.isStarted, "the end of the call");
        // The call window is recognised by its full-screen button.
        session.until(() -> windows(applet).stream().noneMatch(v -> v.findViewById(R.id.fullscreenButton) != null), "the window to close");

        // started again and ended with Back's "End": the technician is told
        session.tech("video", "start");
        // Also waits for videoChatHelper.started, so that Back reaches a running call.
        session.until(() -> processor.isStarted && applet.videoChatFragment.isVisible() && applet.videoChatFragment.videoChatHelper.started, "the third call");
        applet.onBackPressed();
        // The negative button is the dialog's End.
        session.dialog(DialogInterface.BUTTON_NEGATIVE);
        session.packet(PacketTypes.PCK_VIDEO_CHAT_RMT_CLOSE_MODULE);
        assertFalse(processor.isStarted);
    }

    @Test
    public void encoderEncodesFramesTheirSenderReleasedAfterHandingThem() {
        VideoFrameEncoder encoder = new VideoFrameEncoder(EglBase.create(), null);
        List<byte[]> encoded = new CopyOnWriteArrayList<>();
        encoder.setOnVideoFrameEncoded((data, isKeyFrame) -> encoded.add(data));
        for (int i = 0; i < 3; i++) {
            // as a camera does, the sender lets go of each frame once onFrame returns
            VideoFrame frame = new VideoFrame(new VideoFrame.I420Buffer(64, 48), 0);
            // Each frame is released as soon as onFrame returns, so encoding must still succeed on
            // frames whose sender has let go of them.
            encoder.onFrame(frame);
            frame.release();
        }
        // The encoder thread starts only after all three frames are handed over and released.
        new Thread(encoder, "VideoFrameEncoder").start();
        session.until(() -> !encoded.isEmpty(), "an encoded picture");
        // stop ends the encoder's loop so its thread does not outlive the test.
        encoder.stop();
    }
}
