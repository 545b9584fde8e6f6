package com.britedor.baseapplet.connection.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.encryption.MyCRC32;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadBlockRequestType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadRequestHeaderType;
import com.britedor.baseapplet.connection.network.WSDefs;
import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.utils.BALog;
import com.britedor.utils.UtilsJava;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FileTransfer;

/** J12 without a session: the technician's file transfer requests straight into FtpProcessor. */
@RunWith(RobolectricTestRunner.class)
public class FtpProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Map<Integer, byte[]> answers = new HashMap<>();
    private Applet applet;
    private FtpProcessor ftp;
    private File docs;

    private final FileTransfer.Exchange ex = (type, payload) -> {
        PacketDecoded p = new PacketDecoded();
        p.packetType = type;
        p.content = payload;
        answers.remove(type);
        ftp.RoutePacket(p);
        return answers.get(type);
    };

    @Before
    public void processorOfASession() throws Exception {
        BALog.INSTANCE.setDirectory(tmp.newFolder("logs") + "/");
        WSDefs.COMSERVER_BASE_URL = "http://127.0.0.1:1/";
        applet = Robolectric.buildActivity(Applet.class).create().get();
        applet.gatewayConn = new BAGWTCPCom(applet);
        applet.gatewayConn.writer = new TCPWriter(null, null, applet.gatewayConn) {
            @Override
            public void sendMessage(int type, byte[] data) {
                answers.put(type, data);
            }
        };
        ftp = applet.gatewayConn.ftpProcessor = new FtpProcessor(applet.gatewayConn, applet.gatewayConn.writer);
        docs = new File(UtilsJava.getStorage(applet).get(0), "docs");
        assertTrue(new File(docs, "inner").mkdirs());
        Files.write(new File(docs, "a.txt").toPath(), "abc".getBytes());
    }

    @Test
    public void drivesAskForStoragePermissionThenDrivesAndAFolderAreListed() throws Exception {
        assertNull(ex.request(4, new byte[0]));
        assertEquals(Applet.REQUEST_READ_WRITE_PERMISSION_FTP, shadowOf(applet).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        applet.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("<drives><d n=\"Local:\" /><d n=\"Internal storage:\" /></drives>", new String(answers.get(4)));

        String listing = FileTransfer.list(ex, "Local:\\docs");
        assertTrue(listing, listing.contains("<folders p=\"Local:\\docs\" r=\"0\"><d n=\"inner\""));
        assertTrue(listing, listing.contains("<files p=\"Local:\\docs\" r=\"0\"><f n=\"a.txt\" s=\"3\""));
        assertFalse(listing, listing.contains("<f n=\"inner\""));
        assertTrue(FileTransfer.list(ex, "Local:\\missing").contains("r=\"7\""));
    }

    @Test
    public void deviceFileDownloadsByteExactAndBadCrcAndMissingFileGetTheirCodes() throws Exception {
        grantedDrives();
        byte[] content = new byte[2 * FileTransfer.BLOCK + 1234];
        new Random(1).nextBytes(content);
        Files.write(new File(docs, "big.bin").toPath(), content);
        File local = tmp.newFile();
        String result = FileTransfer.get(ex, "Local:\\docs\\big.bin", local);
        assertTrue(result, result.endsWith("code 0"));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));

        assertTrue(FileTransfer.get(ex, "Local:\\docs\\none.bin", local).contains("exists 0"));
        FileDownloadBlockRequestType block = new FileDownloadBlockRequestType();
        block.setBlocksize(FileTransfer.BLOCK);
        block.setRequestcrc(new MyCRC32().doCRC32_Johnny(block.ToArrayCrcZero()));
        assertEquals(FtpProcessor.FTP_REMOTE_FILE_NOT_FOUND, le(ex.request(33, block.ToArray())).getInt(16));

        byte[] path = new BufferTools().StringToWChars("Local:\\docs\\"), name = new BufferTools().StringToWChars("a.txt");
        FileDownloadRequestHeaderType request = new FileDownloadRequestHeaderType();
        request.setFilepathsize(path.length);
        request.setFilenamesize(name.length);
        request.setRequestcrc(12345);
        ByteBuffer bad = ByteBuffer.allocate(request.ToArray().length + path.length + name.length).put(request.ToArray()).put(path).put(name);
        assertEquals(FtpProcessor.FTP_REQUEST_BAD_CRC, le(ex.request(32, bad.array())).getInt(44));
    }

    @Test
    public void fileUploadsByteExactAndFileCommandsChangeTheDevice() throws Exception {
        grantedDrives();
        byte[] content = new byte[FileTransfer.BLOCK + 99];
        new Random(2).nextBytes(content);
        File local = tmp.newFile();
        Files.write(local.toPath(), content);
        String result = FileTransfer.put(ex, local, "Local:\\docs\\up.bin");
        assertTrue(result, result.endsWith("code 0"));
        assertArrayEquals(content, Files.readAllBytes(new File(docs, "up.bin").toPath()));

        String ok = "file command: result 1 error 1 value 0";
        assertEquals(ok, FileTransfer.command(ex, FileTransfer.CMD_NEW_FOLDER, "Local:\\docs\\new", null));
        assertTrue(new File(docs, "new").isDirectory());
        assertEquals(ok, FileTransfer.command(ex, FileTransfer.CMD_RENAME, "Local:\\docs\\up.bin", "Local:\\docs\\new\\moved.bin"));
        assertArrayEquals(content, Files.readAllBytes(new File(docs, "new/moved.bin").toPath()));
        assertEquals(ok, FileTransfer.command(ex, FileTransfer.CMD_DELETE, "Local:\\docs\\new", null));
        assertFalse(new File(docs, "new").exists());
        assertEquals("file command: result 0 error 8ffffffd value 0", FileTransfer.command(ex, FileTransfer.CMD_DELETE, "Local:\\docs\\new", null));
    }

    private void grantedDrives() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileTransfer.drives(ex);
    }

    private static ByteBuffer le(byte[] p) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
    }
}
