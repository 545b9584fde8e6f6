/*
 * Serves the remote desktop side of a session: RoutePacket decodes each incoming packet and hands
 * it to image requests, monitor choice, suspend and resume, flow control or the clipboard, and
 * logs unsupported types. Capture state is kept in rdResumed, selectedMonitor and capturedMonitor.
 * startCapture and stopCapture update capturedMonitor at once and post the actual start or stop to
 * the UI thread, so the field always names the capture last asked for. Frames go to ImageEncoder,
 * which diffs them against what was last sent and writes changed blocks through the shared
 * TCPWriter. That writer's byte counters, together with the viewer's acknowledgements, drive
 * canSendImage. The clipboard service is bound in the constructor and unbound in cleanUpAndDie.
 */
package com.britedor.baseapplet.connection.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.IBinder;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.encryption.MyCRC32;
import com.britedor.baseapplet.connection.structs.ClipboardHeaderType;
import com.britedor.baseapplet.connection.structs.CmdPcktTypeDef;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.connection.structs.image.ImgHeaderType;
import com.britedor.baseapplet.connection.structs.image.ImgRequestType;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.baseapplet.utils.ClipboardService;
import com.britedor.baseapplet.utils.SimpleXML;
import com.britedor.utils.BALog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Remote desktop module: packets 1, 2, 3/9, 80-91, 112-114, 0x82000001 and 0x82000003. Monitor
 * "2" is the screen (ScreencastServiceForeground), "0" and "1" are cameras (Camera2BasicFragment);
 * both hand their frames to imageEncoder. Clipboard text goes both ways through ClipboardService.
 */
public class RemoteDesktopProcessor {
    private static final String TAG = "RemoteDesktopProcessor";
    /**
     * ClipType of the text clipboard; the text travels as UTF-8 after the ClipboardHeaderType.
     */
    private static final int CLIP_TYPE_TEXT = 1;

    private final BAGWTCPCom conn;
    private final TCPWriter writer;
    /**
     * True from a resume until the next pause or cleanup; canSendImage and setMonitor read it.
     */
    public boolean rdResumed;
    /**
     * Monitor the technician asked for while the session screen was not in front; Applet.onResume
     * applies it.
     */
    public String newMonitor = "";
    /**
     * The id is changed in place, never by replacing the object; "" means no monitor.
     */
    public Monitor selectedMonitor = new Monitor();
    public ImageEncoder imageEncoder = new ImageEncoder();
    /**
     * Monitor whose capture (camera fragment or screen capture) was started, "" for none.
     */
    private String capturedMonitor = "";
    private ClipboardService clipboardService;
    /**
     * Last text sent to or received from the technician; because it is also set on sending, the
     * same device text is never sent twice in a row.
     */
    private String lastClipboard;

    /**
     * Android calls these on the main thread; until the connection arrives, clipboardService is
     * null and clipboard requests are skipped.
     */
    private final ServiceConnection clipboardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BALog.WriteToLog("[" + TAG + "] - onServiceConnected - ClipboardService");
            clipboardService = ((ClipboardService.LocalBinder) iBinder).getService();
            // Hands the service this processor; cleanUpAndDie clears it again before unbinding.
            clipboardService.setRDProcessor(RemoteDesktopProcessor.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            clipboardService = null;
        }
    };

    public RemoteDesktopProcessor(BAGWTCPCom conn, TCPWriter writer) {
        this.conn = conn;
        this.writer = writer;
        // Bound from the UI thread with BIND_AUTO_CREATE, which creates the service if needed;
        // cleanUpAndDie unbinds the same connection object.
        conn.applet.runOnUiThread(() -> conn.applet.bindService(new Intent(conn.applet, ClipboardService.class), clipboardConnection, Context.BIND_AUTO_CREATE));
    }

    public void RoutePacket(PacketDecoded decodedPck) {
        try {
            switch (decodedPck.packetType) {
                case PacketTypes.PCKT_IMAGE:
                    ImgRequestType request = new ImgRequestType(decodedPck.content);
                    // The received CRC is saved, calcCRC32 recomputes ReqCRC from the fields, and
                    // a mismatch drops the request so neither format nor the full-image flag
                    // changes.
                    int crc = request.ReqCRC;
                    request.calcCRC32();
                    if (crc != request.ReqCRC) {
                        BALog.WriteToLog("[" + TAG + "] - RoutePacket - Image request with a wrong CRC");
                        break;
                    }
                    imageEncoder.imageRequest(request);
                    break;
                case PacketTypes.PCKT_CONTROL:
                    // Android lets no app inject input into other apps: the command is only logged.
                    CmdPcktTypeDef cmd = new CmdPcktTypeDef();
                    // Initialize returns false for content it cannot parse, and then nothing is
                    // logged.
                    if (cmd.Initialize(ByteBuffer.wrap(decodedPck.content)))
                        BALog.WriteToLog("[" + TAG + "] - RoutePacket - Input command not supported - Type: " + cmd.getType() + " Cmd: " + cmd.getCmd() + " Value: " + cmd.getValue());
                    break;
                case PacketTypes.PCKT_SET_CLIPBOARD:
                    setClipboard(decodedPck.content);
                    break;
                case PacketTypes.PCKT_GET_CLIPBOARD:
                    // A GET that arrives before the service connects gets no reply.
                    if (clipboardService != null)
                        sendClipboardPacket(clipboardService.getClipboardData());
                    break;
                case PacketTypes.PCK_GET_IMAGE_INFO:
                // Both request types get the same reply, sent as PCK_DISPLAY_MONITOR_INFO.
                case PacketTypes.PCK_DISPLAY_MONITOR_INFO:
                    sendDisplayInformation();
                    break;
                case PacketTypes.PCK_SET_ACTIVE_DISPLAY:
                    // trim drops spaces and control characters such as NUL at either end, so "2\0"
                    // compares equal to "2".
                    String id = new String(decodedPck.content, StandardCharsets.UTF_8).trim();
                    // Camera and capture consent need the session screen in front.
                    if (conn.applet.resumed) {
                        setMonitor(id);
                        resumeRemoteDesktop();
                    } else {
                        // Only the id is stored; the current capture and rdResumed stay as they
                        // are for now.
                        newMonitor = id;
                    }
                    break;
                case PacketTypes.PCK_SUSPEND_REMOTE_DESKTOP:
                    pauseRemoteDesktop();
                    break;
                case PacketTypes.PCK_RESUME_REMOTE_DESKTOP:
                    resumeRemoteDesktop();
                    break;
                case PacketTypes.PCK_IMAGE_FLOW_CONTROL:
                    // The viewer acknowledges the total of image bytes it has received so far.
                    writer.packetEncoder.bytesReceivedByViewerRemoteDesktop = ByteBuffer.wrap(decodedPck.content).order(ByteOrder.LITTLE_ENDIAN).getLong();
                    break;
                default:
                    // Display change notices, recording, WTS sessions, cursor feedback and service
                    // mode belong to desktop hosts; this device has none of them.
                    BALog.WriteToLog("[" + TAG + "] - RoutePacket - Not supported - Type: " + decodedPck.packetType);
                    break;
            }
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - RoutePacket - Type: " + decodedPck.packetType + " Exception: " + e.getLocalizedMessage());
        }
    }

    //region Monitors
    /**
     * Selects the monitor the next resume captures, without starting it.
     */
    public void selectMonitor(String id) {
        BALog.WriteToLog("[" + TAG + "] - selectMonitor: " + id);
        // startCapture compares against capturedMonitor, so the next resume starts this id.
        selectedMonitor.id = id;
    }

    /**
     * Switches to the monitor, capturing it at once while remote desktop runs.
     */
    public void setMonitor(String id) {
        BALog.WriteToLog("[" + TAG + "] - setMonitor: " + id);
        // A different monitor stops the running capture first; choosing the monitor already
        // captured keeps it running.
        if (!capturedMonitor.equals(id))
            stopCapture();
        selectedMonitor.id = id;
        // While paused, only the choice is stored, and resumeRemoteDesktop starts it later.
        if (rdResumed)
            startCapture();
    }

    public void resumeRemoteDesktop() {
        BALog.WriteToLog("[" + TAG + "] - resumeRemoteDesktop");
        rdResumed = true;
        // startCapture does nothing when the selected monitor is already captured, so repeated
        // resumes do not restart it.
        startCapture();
    }

    /**
     * The screen capture stays up and only stops handing frames on; a camera closes.
     */
    public void pauseRemoteDesktop() {
        BALog.WriteToLog("[" + TAG + "] - pauseRemoteDesktop");
        rdResumed = false;
        // Monitor "2" stays in capturedMonitor, so resuming the screen starts nothing new; only
        // rdResumed being false keeps its frames out through canSendImage.
        if (!capturedMonitor.equals("2"))
            stopCapture();
    }

    private void startCapture() {
        String id = selectedMonitor.id;
        // Equal ids return early, including "" when nothing is captured and nothing is selected.
        if (capturedMonitor.equals(id))
            return;
        // Recorded before the UI task runs, so calls that arrive in the meantime see the new
        // state.
        capturedMonitor = id;
        conn.applet.runOnUiThread(() -> {
            // Ids other than "0", "1" and "2" are recorded as captured but start nothing.
            if (id.equals("2"))
                conn.applet.startScreenCapture();
            else if (id.equals("0") || id.equals("1"))
                conn.applet.startCamera(id);
        });
    }

    private void stopCapture() {
        // The id is read into a local and the field cleared before posting, so the task stops what
        // was running even if a later start changes the field first.
        String id = capturedMonitor;
        capturedMonitor = "";
        conn.applet.runOnUiThread(() -> {
            if (id.equals("2"))
                conn.applet.stopScreenCapture();
            else if (id.equals("0") || id.equals("1"))
                conn.applet.stopCamera();
        });
    }

    /**
     * Flow control shared by the screen and camera captures: a frame is encoded only while fewer
     * than Applet.MAX_PENDING_REMOTE_DESKTOP_BYTES are unacknowledged, fewer than 10 messages are
     * queued, and the session is resumed, not reconnecting and not paused.
     */
    public boolean canSendImage() {
        // Example: with 1,000,000 bytes sent and 400,000 acknowledged, 600,000 are pending; the
        // check uses <=, so pending bytes equal to the limit still pass.
        return writer != null && writer.packetEncoder.bytesSentRemoteDesktop - writer.packetEncoder.bytesReceivedByViewerRemoteDesktop <= Applet.MAX_PENDING_REMOTE_DESKTOP_BYTES && writer.messages.size() < 10 && rdResumed && !conn.reconnecting && !conn.isPause;
    }

    /**
     * Lists the screen and the cameras "0" and "1" the device has, with the selected monitor.
     */
    public void sendDisplayInformation() {
        BALog.WriteToLog("[" + TAG + "] - sendDisplayInformation");
        try {
            Point size = new Point();
            // getRealSize gives the full display size without subtracting system decorations.
            conn.applet.getWindowManager().getDefaultDisplay().getRealSize(size);

            SimpleXML xml = new SimpleXML();
            xml.addNode("DISPLAY_INFORMATION");
            xml.addNode("monitors");
            // The screen is always listed first, as id "2".
            xml.addNode("monitor");
            xml.addNodeValue("id", "2");
            xml.addNodeValue("name", "Screen");
            xml.addNodeValue("width", String.valueOf(size.x));
            xml.addNodeValue("height", String.valueOf(size.y));
            xml.closeNode("monitor");

            CameraManager cameraManager = (CameraManager) conn.applet.getSystemService(Context.CAMERA_SERVICE);
            // Only ids "0" and "1" are listed because startCapture starts cameras only for those;
            // other camera ids are skipped.
            for (String cameraId : cameraManager.getCameraIdList()) {
                if (!cameraId.equals("0") && !cameraId.equals("1"))
                    continue;
                // LENS_FACING may be null; anything but front, including external lenses, is named
                // "Back camera".
                Integer facing = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                xml.addNode("monitor");
                xml.addNodeValue("id", cameraId);
                xml.addNodeValue("name", facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT ? "Front camera" : "Back camera");
                xml.closeNode("monitor");
            }
            xml.closeNode("monitors");
            // selected comes after the closed monitors list and is "" when nothing is chosen.
            xml.addNodeValue("selected", selectedMonitor.id);
            xml.closeNode("DISPLAY_INFORMATION");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            writer.sendMessage(PacketTypes.PCK_DISPLAY_MONITOR_INFO, xml.xml.getBytes());
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] - sendDisplayInformation - Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region Clipboard
    /**
     * A device clipboard change (from ClipboardService). Text that came from the technician is not
     * sent back.
     */
    public void sendClipboard(String text) {
        // Null is ignored as well, before any packet is built.
        if (text == null || text.equals(lastClipboard))
            return;
        sendClipboardPacket(text);
    }

    private void sendClipboardPacket(String text) {
        BALog.WriteToLog("[" + TAG + "] - sendClipboard");
        // A null text, possible in the GET reply, is sent as an empty clip of size 0;
        // lastClipboard then becomes null.
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        lastClipboard = text;

        ClipboardHeaderType header = new ClipboardHeaderType();
        header.ClipType = CLIP_TYPE_TEXT;
        header.ClipSize = data.length;
        // The CRC covers the UTF-8 text bytes only, not the header; setClipboard checks received
        // text the same way.
        header.calcCRC32(data);

        // copyOf extends the header bytes to the full length and the text is copied in after them:
        // a 5-byte text gives header_size + 5 bytes.
        byte[] packet = Arrays.copyOf(header.getBytes(), header.header_size + data.length);
        System.arraycopy(data, 0, packet, header.header_size, data.length);
        writer.sendMessage(PacketTypes.PCKT_SET_CLIPBOARD, packet);
    }

    private void setClipboard(byte[] content) {
        ClipboardHeaderType header = new ClipboardHeaderType();
        header.loadFromBytes(content);
        // ClipSize from the header decides how many bytes are taken; anything after header_size +
        // ClipSize is ignored.
        byte[] data = Arrays.copyOfRange(content, header.header_size, header.header_size + header.ClipSize);
        if (new MyCRC32().doCRC32_Johnny(data) != header.ClipCRC) {
            BALog.WriteToLog("[" + TAG + "] - setClipboard - Wrong CRC");
            return;
        }
        // Stored before the device clipboard is set, so the change event that follows matches it
        // and is not sent back.
        lastClipboard = new String(data, StandardCharsets.UTF_8);
        if (clipboardService != null)
            clipboardService.setClipboard(lastClipboard);
    }
    //endregion

    public void cleanUpAndDie() {
        BALog.WriteToLog("[" + TAG + "] - cleanUpAndDie");
        // Cleared first so canSendImage refuses frames while capture is shutting down.
        rdResumed = false;
        stopCapture();
        // The screen capture loop ends once no processor has monitor "2" selected.
        selectedMonitor.id = "";
        // Posted after stopCapture's task; the service's reference and listener are cleared before
        // unbinding.
        conn.applet.runOnUiThread(() -> {
            if (clipboardService != null) {
                clipboardService.setRDProcessor(null);
                clipboardService.removeListener();
            }
            conn.applet.unbindService(clipboardConnection);
        });
    }

    public static class Monitor {
        public String id = "";
    }

    /**
     * Encodes frames as horizontal blocks of BLOCK_HEIGHT rows, each a JPEG after an ImgHeaderType
     * in its own PCKT_IMAGE packet. The first image sends every block; later ones only the blocks
     * whose pixels changed since they were last sent.
     */
    public class ImageEncoder {
        private static final int BLOCK_HEIGHT = 64;
        /**
         * JPEG quality of the formats FMT_JPEG_80 to FMT_JPEG_90, in the order of their codes.
         */
        private final int[] jpegQuality = {80, 70, 60, 50, 40, 90};

        /**
         * While true, the next sendImage sends every block; a size change or a forced request sets
         * it, and each pass clears it.
         */
        public boolean isFirstImage = true;
        /**
         * Set when the frame size may change (capture restarted); the next frame resizes the buffers.
         */
        public boolean recalculate = true;
        /**
         * Starts at quality 80; only imageRequest changes it, and only to a code inside the JPEG
         * range.
         */
        private byte format = ImgHeaderType.FMT_JPEG_80;
        private int width;
        private int height;
        /**
         * Size written to every header: the frame size, or the real display size when the screen
         * is selected.
         */
        private final Point screenSize = new Point();
        /**
         * The latest frame as packed ARGB, width * height entries with no row padding.
         */
        private int[] pixels;
        /**
         * Each block as it was last sent; changed() compares pixels against it.
         */
        private int[] sentPixels;
        /**
         * Incremented once per sendImage, so all blocks of one pass carry the same number.
         */
        private int seqNumber;

        /**
         * Synchronized with imageRequest, which may re-send from pixels while a new frame arrives.
         */
        public synchronized void encodeImageScreen(Image image) {
            try {
                // Buffers are sized only here, from the first frame after recalculate is set.
                if (recalculate) {
                    width = image.getWidth();
                    height = image.getHeight();
                    pixels = new int[width * height];
                    sentPixels = new int[width * height];
                    screenSize.set(width, height);
                    if (selectedMonitor.id.equals("2"))
                        conn.applet.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
                    recalculate = false;
                    // New buffers start zeroed, so the first pass must send every block whatever
                    // the diff says.
                    isFirstImage = true;
                }
                readPixels(image);
                sendImage();
            } catch (Exception e) {
                BALog.WriteToLog("[" + TAG + "] - encodeImageScreen - Exception: " + e.getLocalizedMessage());
            }
        }

        /**
         * A request sets the JPEG format and, with ForceFullImage, has the last frame sent whole
         * at once if flow control allows, else with the next frame.
         */
        synchronized void imageRequest(ImgRequestType request) {
            // Out-of-range codes are ignored, keeping format a valid index into jpegQuality.
            if (request.ImgFormat >= ImgHeaderType.FMT_JPEG_80 && request.ImgFormat <= ImgHeaderType.FMT_JPEG_90)
                format = request.ImgFormat;
            if (request.ForceFullImage != 0)
                isFirstImage = true;
            // Re-sends only once a frame has been read into buffers of the current size.
            if (pixels != null && !recalculate && canSendImage())
                sendImage();
        }

        /**
         * RGBA_8888 (screen) or YUV_420_888 (camera) into ARGB pixels.
         */
        private void readPixels(Image image) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int rowStride = planes[0].getRowStride();
            // U and V are halved in both directions, so pixel (x, y) takes its chroma at (x/2,
            // y/2), addressed through that plane's row and pixel strides.
            if (image.getFormat() == ImageFormat.YUV_420_888) {
                ByteBuffer u = planes[1].getBuffer();
                ByteBuffer v = planes[2].getBuffer();
                int uvRowStride = planes[1].getRowStride();
                int uvPixelStride = planes[1].getPixelStride();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int lum = buffer.get(y * rowStride + x) & 0xFF;
                        int uv = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
                        int cb = (u.get(uv) & 0xFF) - 128;
                        int cr = (v.get(uv) & 0xFF) - 128;
                        // Fixed-point YCbCr to RGB scaled by 65536, with each channel clamped to
                        // 0..255; e.g. lum 100, cb 0, cr 20 gives R = 100 + (91881 * 20 >> 16) =
                        // 128.
                        pixels[y * width + x] = 0xFF000000 | clamp(lum + (91881 * cr >> 16)) << 16 | clamp(lum - (22554 * cb + 46802 * cr >> 16)) << 8 | clamp(lum + (116130 * cb >> 16));
                    }
                }
            } else {
                int pixelStride = planes[0].getPixelStride();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int i = y * rowStride + x * pixelStride;
                        // R, G and B sit at i, i+1 and i+2; the fourth byte is dropped and alpha
                        // is forced opaque. Rows are addressed by rowStride, which may exceed
                        // width * pixelStride.
                        pixels[y * width + x] = 0xFF000000 | (buffer.get(i) & 0xFF) << 16 | (buffer.get(i + 1) & 0xFF) << 8 | (buffer.get(i + 2) & 0xFF);
                    }
                }
            }
        }

        private int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }

        private void sendImage() {
            seqNumber++;
            // Example: height 1000 gives 16 blocks at 0, 64, ..., 960, and the last one is 40 rows
            // high.
            for (int blockY = 0; blockY < height; blockY += BLOCK_HEIGHT) {
                int blockHeight = Math.min(BLOCK_HEIGHT, height - blockY);
                int from = blockY * width;
                int to = from + blockHeight * width;
                if (!isFirstImage && !changed(from, to))
                    continue;
                // sentPixels is updated before encoding, so the next diff compares against what
                // this pass sends.
                System.arraycopy(pixels, from, sentPixels, from, to - from);

                // The row range is contiguous because pixels has no row padding.
                Bitmap block = Bitmap.createBitmap(Arrays.copyOfRange(pixels, from, to), width, blockHeight, Bitmap.Config.ARGB_8888);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // format minus FMT_JPEG_80 indexes jpegQuality.
                block.compress(Bitmap.CompressFormat.JPEG, jpegQuality[format - ImgHeaderType.FMT_JPEG_80], jpeg);
                block.recycle();
                byte[] data = jpeg.toByteArray();

                ImgHeaderType header = new ImgHeaderType();
                header.SeqNumber = seqNumber;
                header.ScreenWidth = screenSize.x;
                header.ScreenHeight = screenSize.y;
                header.ImgWidth = width;
                header.ImgHeight = height;
                header.BlockY = blockY;
                header.BlockWidth = width;
                header.BlockHeight = blockHeight;
                header.BlockSize = data.length;
                // BlockCRC covers the JPEG bytes; HeaderCRC is computed only after every other
                // field is set, so it must stay last.
                header.BlockCRC = new MyCRC32().doCRC32_Johnny(data);
                header.ImgFormat = format;
                header.HeaderCRC = header.calcCRC32();

                byte[] packet = Arrays.copyOf(header.getBytes(), header.getSize() + data.length);
                System.arraycopy(data, 0, packet, header.getSize(), data.length);
                writer.sendMessage(PacketTypes.PCKT_IMAGE, packet);
                // Counts the whole packet, header included, for comparison with the viewer's
                // acknowledged total.
                writer.packetEncoder.bytesSentRemoteDesktop += packet.length;
            }
            // Cleared after the pass, so later frames send only changed blocks.
            isFirstImage = false;
        }

        private boolean changed(int from, int to) {
            // Returns at the first differing pixel; a block with no change is skipped entirely.
            for (int i = from; i < to; i++) {
                if (pixels[i] != sentPixels[i])
                    return true;
            }
            return false;
        }
    }
}
