package com.britedor.baseapplet.videochat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.modules.ChatProcessor;
import com.britedor.baseapplet.connection.modules.VideoChatProcessor;
import com.britedor.baseapplet.connection.network.WSDefs;
import com.britedor.baseapplet.connection.structs.Packet;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.utils.BALog;
import com.britedor.utils.opus.OpusDecoder;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

import sw.msp.videochat.VideoChatHelper;
import sw.msp.videochat.threads.VideoFrameCodecTest;
import sw.msp.videochat.utils.VideoPacket;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = VideoFrameCodecTest.InputSurfaceCodec.class)
public class VideoChatTest {

    @Rule public TemporaryFolder logs = new TemporaryFolder();

    private final BlockingQueue<Object[]> sent = new LinkedBlockingQueue<>();
    private Applet applet;
    private VideoChatProcessor processor;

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
        Packet p = new Packet();
        p.packetType = type;
        p.packetMsg = content;
        Thread reader = new Thread(() -> processor.routePacket(p));
        reader.start();
        reader.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame from the camera the host doesn't have, given to the helper's capturer. */
    private static void camera(VideoChatHelper helper, VideoFrame frame) throws Exception {
        Field capturer = VideoChatHelper.class.getDeclaredField("cameraCapturer");
        capturer.setAccessible(true);
        Field observer = CameraVideoCapturer.class.getDeclaredField("capturerObserver");
        observer.setAccessible(true);
        ((VideoSource.CapturerObserver) observer.get(capturer.get(helper))).onFrameCaptured(frame);
    }

    /** The technician's picture: VideoPacket around the stand-in codec's plain planes. */
    private static byte[] remotePicture(VideoFrame.I420Buffer b) {
        byte[] plain = ByteBuffer.allocate(8 + b.dataY.length + 2 * b.dataU.length)
                .putInt(b.width).putInt(b.height).put(b.dataY).put(b.dataU).put(b.dataV).array();
        return new VideoPacket(3, b.width, b.height, 1, 0, plain.length, plain).toByteArray();
    }

    private void click(int id) {
        applet.videoChatFragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void callRequestedAcceptedMediaBothWaysWindowModeAndEndedFromEitherSide() throws Exception {
        BALog.INSTANCE.setDirectory(logs.getRoot() + "/");
        WSDefs.COMSERVER_BASE_URL = "http://127.0.0.1:9/";
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException ignored) { }
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i % 4 == 1 ? 20 * Math.sin(i / 40.0) : 0);
                return size;
            }
        });
        applet = Robolectric.buildActivity(Applet.class).setup().get();
        BAGWTCPCom conn = new BAGWTCPCom(applet);
        TCPWriter writer = new TCPWriter(null, null, conn) {
            @Override
            public void sendMessage(int type, byte[] data) {
                sent.add(new Object[] {type, data});
            }

            @Override
            public void sendMessage(int type, String data) {
                sendMessage(type, data.getBytes());
            }
        };
        conn.writer = writer;
        conn.chatProcessor = new ChatProcessor(conn, writer);
        processor = conn.videoChatProcessor = new VideoChatProcessor(writer, applet);
        applet.gatewayConn = conn;

        // request rejected
        tech(390, new byte[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("<REJECTED/>", new String((byte[]) next(392)[1]));
        // request accepted once camera and microphone are granted
        tech(390, new byte[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(applet).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
        shadowOf(applet.getApplication()).grantPermissions(asked);
        applet.onRequestPermissionsResult(Applet.REQUEST_RECORD_CAMERA_AUDIO, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("<ACCEPTED/>", new String((byte[]) next(391)[1]));

        // started
        tech(386, new byte[0]);
        assertEquals("<INITIALIZED/>", new String((byte[]) next(387)[1]));
        tech(388, new byte[0]);
        assertTrue(applet.videoChatFragment.isVisible());
        assertTrue(processor.isStarted);
        VideoChatHelper helper = applet.videoChatFragment.videoChatHelper;

        // local video: two camera frames give the first encoded one; the microphone goes out as Opus
        VideoFrame.I420Buffer picture = new VideoFrame.I420Buffer(8, 6);
        java.util.Arrays.fill(picture.dataY, (byte) 77);
        camera(helper, new VideoFrame(picture, 0));
        camera(helper, new VideoFrame(picture, 0));
        VideoPacket video = VideoPacket.parse((byte[]) next(384)[1]);
        assertEquals(8, video.width);
        assertEquals(6, video.height);
        OpusDecoder opus = new OpusDecoder();
        opus.init(48000, 2, OpusDecoder.OPUS_APPLICATION_AUDIO);
        assertEquals(960, opus.decode((byte[]) next(385)[1], new short[1920]));

        // remote video is decoded and shown, and confirmed by its length
        byte[] remote = remotePicture(picture);
        tech(384, remote);
        assertEquals(remote.length, ByteBuffer.wrap((byte[]) next(400)[1]).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong());
        SurfaceViewRenderer remoteView = applet.videoChatFragment.getView().findViewById(R.id.remoteSurfaceView);
        long end = System.currentTimeMillis() + 5000;
        while (remoteView.getLastFrame() == null && System.currentTimeMillis() < end) Thread.sleep(10);
        assertArrayEquals(picture.dataY, remoteView.getLastFrame().getBuffer().dataY);

        // mute stops the microphone's frames; switch camera turns to the back one
        click(R.id.fabMute);
        assertTrue(processor.muted);
        Thread.sleep(100);
        sent.clear();
        assertNull(next(385));
        click(R.id.fabMute);
        click(R.id.fabSwitchCamera);
        assertFalse(processor.isFrontFacing);

        // window mode, dragged, then back to full screen
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.fabCollapse);
        assertFalse(applet.videoChatFragment.isAdded());
        WindowManager wm = (WindowManager) applet.getSystemService(Context.WINDOW_SERVICE);
        View window = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews().get(((ShadowWindowManagerImpl) shadowOf(wm)).getViews().size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        touch(window, MotionEvent.ACTION_DOWN, 5, 5);
        touch(window, MotionEvent.ACTION_MOVE, 5 - 40, 5 + 30);
        assertEquals(40, params.x);
        assertEquals(30, params.y);
        window.findViewById(R.id.fullscreenButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(applet.videoChatFragment.isVisible());
        assertNull(applet.videoChatWindow);

        // ended here: the technician is told
        click(R.id.fabCancelCall);
        assertNotNull(next(389));
        assertFalse(processor.isStarted);
        assertFalse(applet.videoChatFragment.isAdded());

        // started again, in window mode, and ended by the technician
        tech(388, new byte[0]);
        assertTrue(processor.isStarted);
        click(R.id.fabCollapse);
        tech(389, new byte[0]);
        assertFalse(processor.isStarted);
        assertTrue(((ShadowWindowManagerImpl) shadowOf(wm)).getViews().stream().noneMatch(v -> v.findViewById(R.id.fullscreenButton) != null));
    }
}
