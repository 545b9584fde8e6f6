/*
 * Drives the technician's file transfer against a real folder on the device storage. It covers
 * listing drives and folders, downloading and uploading files, and making, renaming and deleting
 * them. It also checks the error codes for a bad CRC and a missing file. The technician side sends
 * commands through session.tech or raw packets through Gateway.tech.send, and the test reads the
 * app's replies with session.packet. Finally, FileOperation's move methods are called directly to
 * check that a failed copy keeps its source.
 */
package com.britedor.baseapplet.connection.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.SessionHarness;
import com.britedor.baseapplet.connection.encryption.MyCRC32;
import com.britedor.baseapplet.connection.ftp.FileOperation;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadBlockRequestType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadRequestHeaderType;
import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.utils.UtilsJava;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FileTransfer;
import standin.Gateway;

/** J12: the technician's file transfer in a session (the technician stand-in's commands). */
@RunWith(RobolectricTestRunner.class)
public class FileTransferSessionTest {
    @Rule public SessionHarness session = new SessionHarness();
    /**
     * A temporary folder for the technician's local copies, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void technicianListsDownloadsUploadsAndChangesDeviceFiles() throws Exception {
        Applet applet = session.start();
        // The test files sit in a docs folder on the first storage location the app reports. The
        // listings below reach that folder as Local:\docs.
        File docs = new File(UtilsJava.getStorage(applet).get(0), "docs");
        assertTrue(new File(docs, "inner").mkdirs());
        Files.write(new File(docs, "a.txt").toPath(), "abc".getBytes());

        // drives: the app asks for storage permission first, then sends them
        Gateway.tech.send(PacketTypes.PCKT_LIST_DRIVES, new byte[0]);
        // The drive list arrives only after the permission is granted. The test therefore waits
        // for a request that carries the FTP request code first.
        session.until(() -> shadowOf(applet).getLastRequestedPermission() != null
                && shadowOf(applet).getLastRequestedPermission().requestCode == Applet.REQUEST_READ_WRITE_PERMISSION_FTP, "the permission request");
        session.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String drives = "<drives><d n=\"Local:\" /><d n=\"Internal storage:\" /></drives>";
        // The app's raw reply and the technician command's result must both equal this drive list.
        assertEquals(drives, Gateway.text(session.packet(PacketTypes.PCKT_LIST_DRIVES)));
        assertEquals(drives, session.tech("drives"));

        String listing = session.tech("list", "Local:\\docs");
        // r="0" marks a good listing. inner must appear among the folders and never as a file, and
        // a.txt must have size 3.
        assertTrue(listing, listing.contains("<folders p=\"Local:\\docs\" r=\"0\"><d n=\"inner\""));
        assertTrue(listing, listing.contains("<files p=\"Local:\\docs\" r=\"0\"><f n=\"a.txt\" s=\"3\""));
        assertFalse(listing, listing.contains("<f n=\"inner\""));
        // Listing a folder that does not exist gives r="7".
        assertTrue(session.tech("list", "Local:\\missing").contains("r=\"7\""));

        // a request with a bad CRC, a missing file
        byte[] path = new BufferTools().StringToWChars("Local:\\docs\\"), name = new BufferTools().StringToWChars("a.txt");
        // A download request header whose CRC of 12345 does not match its contents. The buffer
        // leaves 24 bytes for the header, followed by the wide-char path and name.
        FileDownloadRequestHeaderType request = new FileDownloadRequestHeaderType();
        request.setFilepathsize(path.length);
        request.setFilenamesize(name.length);
        request.setRequestcrc(12345);
        Gateway.tech.send(PacketTypes.PCKT_FILE_DOWNLOAD_REQ, ByteBuffer.allocate(24 + path.length + name.length).put(request.ToArray()).put(path).put(name).array());
        // The reply carries the bad-CRC code as a little-endian int at byte 44.
        assertEquals(FtpProcessor.FTP_REQUEST_BAD_CRC, le(session.packet(PacketTypes.PCKT_FILE_DOWNLOAD_REQ).content).getInt(44));
        File local = new File(tmp.getRoot(), "got/big.bin");
        // A get for a file that does not exist reports exists 0.
        assertTrue(session.tech("get", "Local:\\docs\\none.bin", local.getPath()).contains("exists 0"));
        // This block request carries a correct CRC, computed with its CRC field zeroed. Sent after
        // the failed get, it must be answered with file not found at byte 16.
        FileDownloadBlockRequestType block = new FileDownloadBlockRequestType();
        block.setBlocksize(FileTransfer.BLOCK);
        block.setRequestcrc(new MyCRC32().doCRC32_Johnny(block.ToArrayCrcZero()));
        Gateway.tech.send(PacketTypes.PCKT_FILE_DOWNLOAD_TRANSF, block.ToArray());
        assertEquals(FtpProcessor.FTP_REMOTE_FILE_NOT_FOUND, le(session.packet(PacketTypes.PCKT_FILE_DOWNLOAD_TRANSF).content).getInt(16));

        // Two full blocks plus 1234 bytes, so the transfer crosses block boundaries and ends on a
        // short block.
        byte[] content = new byte[2 * FileTransfer.BLOCK + 1234];
        new Random(1).nextBytes(content);
        Files.write(new File(docs, "big.bin").toPath(), content);
        assertTrue(session.tech("get", "Local:\\docs\\big.bin", local.getPath()).endsWith("code 0"));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        // Each entry of /proc/self/fd is a descriptor of this process. Resolving it shows whether
        // any descriptor still points at big.bin.
        for (File fd : new File("/proc/self/fd").listFiles()) // the download leaves no handle of the file open
            assertFalse(fd.getCanonicalFile().equals(new File(docs, "big.bin").getCanonicalFile()));

        // A second seed gives new content, so the upload cannot pass by matching the earlier file.
        new Random(2).nextBytes(content);
        Files.write(local.toPath(), content);
        assertTrue(session.tech("put", local.getPath(), "Local:\\docs\\up.bin").endsWith("code 0"));
        assertArrayEquals(content, Files.readAllBytes(new File(docs, "up.bin").toPath()));

        // The text session.tech returns for a file command that succeeded.
        String ok = "file command: result 1 error 1 value 0";
        assertEquals(ok, session.tech("mkdir", "Local:\\docs\\new"));
        assertTrue(new File(docs, "new").isDirectory());
        assertEquals(ok, session.tech("rename", "Local:\\docs\\up.bin", "Local:\\docs\\new\\moved.bin"));
        assertArrayEquals(content, Files.readAllBytes(new File(docs, "new/moved.bin").toPath()));
        assertEquals(ok, session.tech("delete", "Local:\\docs\\new"));
        assertFalse(new File(docs, "new").exists());
        // Deleting a folder that is already gone fails with result 0 and this error code.
        assertEquals("file command: result 0 error 8ffffffd value 0", session.tech("delete", "Local:\\docs\\new"));

        // a move whose copy fails (no such target folder) keeps its source
        assertFalse(FileOperation.MoveFile(new File(docs, "a.txt").getPath(), new File(docs, "missing/a.txt").getPath()));
        // Both moves fail because the target folder does not exist, and a.txt must still hold abc.
        assertFalse(FileOperation.MoveFolder(docs.getPath(), new File(tmp.getRoot(), "missing/docs").getPath()));
        assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(docs, "a.txt").toPath()));
    }

    private static ByteBuffer le(byte[] p) {
        // Reply fields are little-endian ints at fixed offsets.
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
    }
}
