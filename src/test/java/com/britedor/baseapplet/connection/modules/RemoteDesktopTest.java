/*
 * Tests the remote desktop path from capture to the technician. It covers the monitor list,
 * switching between the screen and the cameras, image blocks encoded from frames, flow control by
 * pause, resume and unacknowledged bytes, and the clipboard. Frames are either captured through
 * the granted screen projection or built in memory by rgba and yuv and passed straight to the
 * processor's image encoder. images then reads the PCKT_IMAGE packets and waits for the byte
 * counters to match, and assertColor checks the picture the technician painted from them.
 */
package com.britedor.baseapplet.connection.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.SessionHarness;
import com.britedor.baseapplet.connection.structs.PacketEncoderNew;
import com.britedor.baseapplet.connection.structs.PacketTypes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Gateway;

/** J13: remote desktop through the session, the technician stand-in decoding the images. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopTest {

    @Rule public SessionHarness session = new SessionHarness();

    /** Starts a session and waits for the display information it sends, the processor joined by then. */
    private String start() {
        session.start();
        return Gateway.text(session.packet(PacketTypes.PCK_DISPLAY_MONITOR_INFO));
    }

    @Test
    public void monitorsAreListedAndSelectedByTheTechnician() throws Exception {
        String info = start();
        Applet applet = session.applet();
        Point size = new Point();
        // The real display size is the reference for the monitor entry and for the image sizes
        // below.
        applet.getWindowManager().getDefaultDisplay().getRealSize(size);
        // The screen has id 2 and is listed with its size. The two cameras have ids 0 and 1 and no
        // size. The screen is selected at first.
        assertTrue(info, info.contains("<monitor><id>2</id><name>Screen</name><width>" + size.x + "</width><height>" + size.y + "</height></monitor>"
                + "<monitor><id>0</id><name>Back camera</name></monitor><monitor><id>1</id><name>Front camera</name></monitor></monitors><selected>2</selected>"));

        // the screen, mirrored at half its size
        session.tech("monitor", "2");
        // Capturing the screen needs the consent that the harness grants here.
        session.grant(SessionHarness.SCREEN_CAPTURE);
        String image = Gateway.describe(session.packet(PacketTypes.PCKT_IMAGE));
        // Images are half the screen in each dimension, using integer division. For example, a
        // 1080x1920 screen gives 540x960.
        assertTrue(image, image.contains(" of " + size.x / 2 + "x" + size.y / 2 + " (screen " + size.x + "x" + size.y + ")"));

        // turned to landscape: the capture goes on at the new size, on the projection the consent gave
        MediaProjection projection = applet.screencastServiceForeground.mMediaProjection;
        // Rotating swaps width and height. Packets are read until one shows the swapped sizes,
        // because images taken before the turn may still arrive first.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(applet.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        do image = Gateway.describe(session.packet(PacketTypes.PCKT_IMAGE));
        while (!image.contains(" of " + size.y / 2 + "x" + size.x / 2 + " (screen " + size.y + "x" + size.x + ")"));
        // The same MediaProjection object is still in use, so the turn did not end the capture or
        // ask for consent again.
        assertSame(projection, applet.screencastServiceForeground.mMediaProjection);

        // the front camera's picture (blue) once the camera is granted; the screen capture ends
        session.tech("monitor", "1");
        // The camera fragment must be resumed before the camera permission is granted.
        session.until(() -> applet.camera2BasicFragment != null && applet.camera2BasicFragment.isResumed(), "the camera");
        session.grant(Manifest.permission.CAMERA);
        // The technician's picture becomes 640 wide with a non-black centre once camera frames
        // arrive. That centre pixel must then be blue.
        session.until(() -> Gateway.tech.screen.getWidth() == 640 && (Gateway.tech.screen.getRGB(320, 240) & 0xFFFFFF) != 0, "the camera's picture");
        assertColor(0xFF0000FF, 320, 240);
        // Switching to a camera makes the screen capture service stop itself.
        session.until(() -> shadowOf(applet.screencastServiceForeground).isStoppedBySelf(), "the end of the screen capture");
    }

    @Test
    public void framesReachTheTechnicianUnderFlowControl() throws Exception {
        start();
        // Both are held so the test can feed the encoder directly and read its byte counters.
        RemoteDesktopProcessor desktop = session.conn().remoteDesktopProcessor;
        PacketEncoderNew encoder = session.conn().writer.packetEncoder;
        session.tech("resume");
        // Images are sent only while the processor is resumed.
        session.until(() -> desktop.rdResumed, "the resume");

        // The 80 rows of a 40x80 frame come as two blocks, one of 64 rows and one of 16.
        desktop.imageEncoder.encodeImageScreen(rgba(0xFF0000FF));
        assertEquals("block 0,0 40x64 of 40x80, block 0,64 40x16 of 40x80", images(2, encoder));
        // Red above row 64 and blue below it, as rgba builds the frame.
        assertColor(0xFFFF0000, 10, 10);
        assertColor(0xFF0000FF, 10, 70);
        // only the block that changed
        desktop.imageEncoder.encodeImageScreen(rgba(0xFF00FF00));
        // Only the lower block changed colour, so it is the only block sent again.
        assertEquals("block 0,64 40x16 of 40x80", images(1, encoder));
        assertColor(0xFF00FF00, 10, 70);
        // a camera's frame: Y 81, U 90, V 240 is (238, 14, 14)
        desktop.imageEncoder.recalculate = true;
        // recalculate is set before this camera frame, which then comes as two blocks.
        desktop.imageEncoder.encodeImageScreen(yuv(81, 90, 240));
        images(2, encoder);
        assertColor(0xFFEE0E0E, 30, 30);

        session.tech("pause");
        session.until(() -> !desktop.rdResumed, "the pause");
        // While paused, an image command yields no image packet within the wait.
        assertNoImageAfter("image");
        session.tech("resume");
        session.tech("image");
        // Once resumed, the next image command sends the frame again as two blocks.
        assertEquals("block 0,0 40x64 of 40x80, block 0,64 40x16 of 40x80", images(2, encoder));

        // images left the two counters equal. Adding MAX_PENDING_REMOTE_DESKTOP_BYTES + 1 puts
        // that many bytes unacknowledged, and the encoder must then hold back images.
        encoder.bytesSentRemoteDesktop += (long) Applet.MAX_PENDING_REMOTE_DESKTOP_BYTES + 1;
        assertNoImageAfter("image");
    }

    @Test
    public void clipboardGoesBothWaysWithoutEcho() throws Exception {
        start();
        // Text from the technician must become the device's primary clip.
        ClipboardManager clipboard = session.applet().getSystemService(ClipboardManager.class);
        session.tech("clipboard", "from the technician");
        session.until(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().equals("from the technician"));

        // Text set on the device goes to the technician. The regex keeps only what follows
        // "clipboard: ".
        clipboard.setPrimaryClip(ClipData.newPlainText("", "from the device"));
        assertEquals("from the device", Gateway.describe(session.packet(PacketTypes.PCKT_SET_CLIPBOARD)).replaceAll(".*clipboard: ", ""));
    }

    /** The next image packets' blocks, their CRCs checked, once the technician acknowledged them. */
    private String images(int count, PacketEncoderNew encoder) {
        List<String> blocks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each image must be format 7 and pass both CRC checks.
            String image = Gateway.describe(session.packet(PacketTypes.PCKT_IMAGE));
            assertTrue(image, image.contains("format 7") && image.endsWith("header CRC ok, block CRC ok"));
            // Keeps only the block's position, its size and the frame size, for example "block
            // 0,64 40x16 of 40x80".
            blocks.add(image.replaceAll(".*(block \\S+ \\S+ of \\S+).*", "$1"));
        }
        // Waiting until every sent byte is acknowledged leaves balanced counters for the next call
        // and for the flow-control check.
        session.until(() -> encoder.bytesReceivedByViewerRemoteDesktop == encoder.bytesSentRemoteDesktop, "the acknowledgement");
        return String.join(", ", blocks);
    }

    private void assertNoImageAfter(String... command) throws Exception {
        // Sends the command, waits 500, then polls. A null result means no image arrived.
        session.tech(command);
        session.waitFor(500);
        assertNull(Gateway.poll(PacketTypes.PCKT_IMAGE));
    }

    /** A pixel of the picture the technician painted from the blocks, within JPEG's error. */
    private static void assertColor(int expected, int x, int y) {
        int actual = Gateway.tech.screen.getRGB(x, y);
        // Checks the blue, green and red bytes in turn, at shifts 0, 8 and 16. Each may differ
        // from the expected value by up to 24.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xFF, actual >> shift & 0xFF, 24);
    }

    /** A 40x80 screen frame as ImageReader gives it (RGBA_8888, padded rows): red above row 64. */
    private static Image rgba(int below) {
        // Each row is 40 pixels of 4 bytes plus 16 bytes of padding, giving a row stride of 176.
        // The encoder has to step by that stride, not by the width.
        int rowStride = 40 * 4 + 16;
        ByteBuffer pixels = ByteBuffer.allocate(rowStride * 80);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 40; x++) {
                int color = y < 64 ? 0xFFFF0000 : below;
                // Red, green and blue go to bytes 0, 1 and 2 of each pixel. Byte 3 is never
                // written, so it stays 0 from the allocation.
                pixels.put(y * rowStride + x * 4, (byte) (color >> 16)).put(y * rowStride + x * 4 + 1, (byte) (color >> 8)).put(y * rowStride + x * 4 + 2, (byte) color);
            }
        }
        return image(PixelFormat.RGBA_8888, plane(pixels, rowStride, 4));
    }

    /** A 40x80 camera frame (YUV_420_888, chroma planes interleaved as cameras give them) of one colour. */
    private static Image yuv(int y, int u, int v) {
        // Luma is one byte per pixel, 40*80. Chroma has 40 rows at half height, each 40 bytes long
        // with 20 samples at pixel stride 2, so it takes 40*40 bytes.
        ByteBuffer luma = ByteBuffer.allocate(40 * 80);
        ByteBuffer cb = ByteBuffer.allocate(40 * 40);
        ByteBuffer cr = ByteBuffer.allocate(40 * 40);
        while (luma.hasRemaining()) luma.put((byte) y);
        while (cb.hasRemaining()) cb.put((byte) u);
        while (cr.hasRemaining()) cr.put((byte) v);
        // rewind puts each filled buffer back at position 0 so the encoder reads it from the
        // start.
        return image(ImageFormat.YUV_420_888, plane(luma.rewind(), 40, 1), plane(cb.rewind(), 40, 2), plane(cr.rewind(), 40, 2));
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * A fixed 40x80 Image with the given format and planes. Timestamp, transform and scaling mode
     * are zero, and close does nothing.
     */
    private static Image image(int format, Image.Plane... planes) {
        return new Image() {
            @Override public int getFormat() { return format; }
            @Override public int getWidth() { return 40; }
            @Override public int getHeight() { return 80; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }
}
