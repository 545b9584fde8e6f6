/*
 * Serves the technician's file transfer requests against local storage and answers most of them
 * with a packet of the same type. RoutePacket handles suspend and resume first, ignores every
 * other packet while suspended, and dispatches the rest. Remote paths map to local ones through
 * drivePaths, which listOfDrives fills, so a listing or command sent before a drives listing finds
 * no drive and uses its path as given. Downloads go to DownloadManager, which reads
 * currentMediaFiles. Uploads keep a single open transfer in uploadName and uploadMagicId, so a new
 * request replaces the previous one, and requests are checked by length and CRC before the disk is
 * touched.
 */
package com.britedor.baseapplet.connection.modules;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Xml;

import androidx.core.app.ActivityCompat;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.FTP;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.encryption.MyCRC32;
import com.britedor.baseapplet.connection.ftp.DownloadManager;
import com.britedor.baseapplet.connection.ftp.FileOperation;
import com.britedor.baseapplet.connection.ftp.FileUtils;
import com.britedor.baseapplet.connection.ftp.structs.FileUploadBlockHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileUploadBlockRespType;
import com.britedor.baseapplet.connection.ftp.structs.FileUploadFinishHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileUploadFinishResponseType;
import com.britedor.baseapplet.connection.ftp.structs.FileUploadRequestHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileUploadRequestResponseExType;
import com.britedor.baseapplet.connection.ftp.structs.TRemoteFileCmdResultType;
import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.utils.BALog;
import com.britedor.utils.UtilsJava;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The technician's file transfer: drives, folder and file listings, file commands, downloads
 * (DownloadManager) and uploads. Paths travel as UTF-16LE text ending in a null character, in the
 * form "Drive:\folder\name", where Drive: is one of the names listOfDrives hands out.
 * Listings are XML: &lt;drives&gt;&lt;d n="Local:"/&gt;...&lt;/drives&gt;, &lt;folders p=".." r="code"&gt;&lt;d n=".." m=".."/&gt;...
 * and &lt;files p=".." r="code"&gt;&lt;f n=".." s="size" m="modified ms"/&gt;...
 */
public class FtpProcessor {
    private static final String TAG = "FtpProcessor";
    /**
     * Result codes sent back in the r attribute of listings and in upload responses.
     */
    public static final int FTP_OK = 0;
    public static final int FTP_GENERIC_ERROR = 1;
    public static final int FTP_REQUEST_INVALID = 2;
    public static final int FTP_REQUEST_BAD_CRC = 3;
    public static final int FTP_REMOTE_FILE_OPEN_FAILED = 4;
    public static final int FTP_EXCEPTION_PROCESSING_REQUEST = 5;
    public static final int FTP_REMOTE_FILE_READ_ERROR = 6;
    public static final int FTP_REMOTE_FILE_NOT_FOUND = 7;
    public static final int FTP_REMOTE_FILE_CLOSE_FAILED = 8;

    // FileCmdHeaderType.command values
    public static final int FILE_CMD_DELETE = 1;
    public static final int FILE_CMD_RENAME = 2;
    public static final int FILE_CMD_NEW_FOLDER = 3;
    /**
     * Five 4-byte fields of FileCmdHeaderType.
     */
    public static final int FILE_CMD_HEADER_SIZE = 20;

    /** Drive name ("Local:") to the local folder it stands for. */
    public HashMap<String, String> drivePaths = new HashMap<>();
    /** The files of the last files listing, which DownloadManager matches by name. */
    public List<File> currentMediaFiles;

    private final BAGWTCPCom conn;
    private final TCPWriter writer;
    private final DownloadManager downloadManager;
    private final BufferTools bt = new BufferTools();
    private final MyCRC32 crc = new MyCRC32();
    /**
     * Set by PCKT_SUSPEND_FTP and cleared by PCKT_RESUME_FTP.
     */
    private boolean suspended;
    /**
     * The upload in progress: its local path and the id that its blocks and finish must carry,
     * reset to 0 by a matching finish.
     */
    private String uploadName = "";
    private int uploadMagicId;

    public FtpProcessor(BAGWTCPCom conn, TCPWriter writer) {
        this.conn = conn;
        this.writer = writer;
        downloadManager = new DownloadManager(this);
    }

    //region Routing
    public void RoutePacket(PacketDecoded decodedPck) {
        BALog.WriteToLog("[" + TAG + "] RoutePacket - Type: " + decodedPck.packetType);
        try {
            // Suspend and resume are handled even while suspended, so only a resume can end the
            // suspension.
            if (decodedPck.packetType == PacketTypes.PCKT_RESUME_FTP || decodedPck.packetType == PacketTypes.PCKT_SUSPEND_FTP) {
                suspended = decodedPck.packetType == PacketTypes.PCKT_SUSPEND_FTP;
                return;
            }
            if (suspended) {
                BALog.WriteToLog("[" + TAG + "] RoutePacket - suspended, ignored");
                return;
            }
            switch (decodedPck.packetType) {
                case PacketTypes.PCKT_LIST_DRIVES:
                    String drives = listOfDrives(conn.applet, false);
                    // Nothing is sent for ""; after a permission prompt, Applet sends the list
                    // itself.
                    if (!drives.isEmpty())
                        writer.sendMessage(PacketTypes.PCKT_LIST_DRIVES, drives.getBytes());
                    break;
                case PacketTypes.PCKT_LIST_FOLDERS:
                case PacketTypes.PCKT_LIST_FILES:
                    // The whole payload is the path, and the reply XML is UTF-8 under the same
                    // packet type.
                    writer.sendMessage(decodedPck.packetType, listFolder(wideString(decodedPck.content, 0, decodedPck.content.length),
                            decodedPck.packetType == PacketTypes.PCKT_LIST_FILES).getBytes(StandardCharsets.UTF_8));
                    break;
                case PacketTypes.PCKT_FILE_SYS_CMDS:
                    writer.sendMessage(PacketTypes.PCKT_FILE_SYS_CMDS, fileCommand(decodedPck.content));
                    break;
                case PacketTypes.PCKT_FILE_DOWNLOAD_REQ:
                    downloadManager.ProcessFileInitialize(decodedPck);
                    // The response header is sent whatever ProcessFileInitialize decided.
                    writer.sendMessage(PacketTypes.PCKT_FILE_DOWNLOAD_REQ, downloadManager.getRespHeader().ToArray());
                    break;
                case PacketTypes.PCKT_FILE_DOWNLOAD_TRANSF:
                    boolean read = downloadManager.ProcessFileBlock(decodedPck);
                    byte[] header = downloadManager.getBlockRespHeader().ToArray();
                    // The block data follows the header only when the read succeeded; otherwise
                    // the header alone carries the result.
                    writer.sendMessage(PacketTypes.PCKT_FILE_DOWNLOAD_TRANSF, read ? concat(header, downloadManager.getBlockRead()) : header);
                    break;
                case PacketTypes.PCKT_FILE_DOWNLOAD_END:
                    downloadManager.ProcessFileFinalize(decodedPck);
                    writer.sendMessage(PacketTypes.PCKT_FILE_DOWNLOAD_END, downloadManager.getDownloadFinishResponse().ToArray());
                    break;
                case PacketTypes.PCKT_FILE_UPLOAD_REQ:
                    writer.sendMessage(PacketTypes.PCKT_FILE_UPLOAD_REQ, uploadRequest(decodedPck.content).ToArray());
                    break;
                case PacketTypes.PCKT_FILE_UPLOAD_TRANSF:
                    FileUploadBlockRespType blockResp = uploadBlock(decodedPck.content);
                    if (blockResp != null)
                        writer.sendMessage(PacketTypes.PCKT_FILE_UPLOAD_TRANSF, blockResp.ToArray());
                    break;
                case PacketTypes.PCKT_FILE_UPLOAD_END:
                    writer.sendMessage(PacketTypes.PCKT_FILE_UPLOAD_END, uploadFinish(decodedPck.content).ToArray());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception drops the packet without a reply.
            BALog.WriteToLog("[" + TAG + "] RoutePacket - Type: " + decodedPck.packetType + " Exception: " + e.getLocalizedMessage());
        }
    }
    //endregion

    //region Drives and listings
    /**
     * The storage roots as drives, named as the file manager names them. Without storage permission
     * and not yet asked, asks for it (Applet answers REQUEST_READ_WRITE_PERMISSION_FTP by sending
     * this list) and returns "".
     */
    public String listOfDrives(final Applet applet, boolean permissionAsked) {
        // When permissionAsked is true the check is skipped, so a call made after the prompt lists
        // whatever storage is available.
        if (!permissionAsked && ActivityCompat.checkSelfPermission(applet, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            BALog.WriteToLog("[" + TAG + "] listOfDrives - asking for storage permission");
            applet.runOnUiThread(new Runnable() {
                public void run() {
                    // The permission request is posted to the UI thread.
                    ActivityCompat.requestPermissions(applet, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Applet.REQUEST_READ_WRITE_PERMISSION_FTP);
                }
            });
            return "";
        }
        List<File> storage = UtilsJava.getStorage(applet);
        try {
            XmlSerializer xml = Xml.newSerializer();
            StringWriter out = new StringWriter();
            xml.setOutput(out);
            xml.startTag("", "drives");
            // Rebuilt on each drives listing, so the names follow the current order of the storage
            // roots.
            drivePaths.clear();
            for (int x = 0; x < storage.size(); x++) {
                // The file manager's name for the root plus ':', e.g. index 0 becomes the "Local:"
                // of the class example.
                String name = FTP.storageName(applet, x) + ":";
                drivePaths.put(name, storage.get(x).getPath());
                xml.startTag("", "d").attribute("", "n", name).endTag("", "d");
            }
            xml.endTag("", "drives");
            xml.endDocument();
            return out.toString();
        } catch (Exception e) {
            BALog.WriteToLog("[" + TAG + "] listOfDrives - Exception: " + e.getLocalizedMessage());
            return "";
        }
    }

    private String listFolder(String remotePath, boolean files) throws Exception {
        File folder = new File(localPath(remotePath));
        // listFiles gives null for a path that is missing or cannot be listed, and the r code
        // below tells these two apart.
        File[] entries = folder.listFiles();
        XmlSerializer xml = Xml.newSerializer();
        StringWriter out = new StringWriter();
        xml.setOutput(out);
        String tag = files ? "files" : "folders";
        xml.startTag("", tag).attribute("", "p", remotePath)
                .attribute("", "r", "" + (entries != null ? FTP_OK : folder.exists() ? FTP_REMOTE_FILE_OPEN_FAILED : FTP_REMOTE_FILE_NOT_FOUND));
        if (entries != null) {
            // Sorted in File's natural order, which is by path.
            Arrays.sort(entries);
            if (files)
                currentMediaFiles = Arrays.asList(entries);
            for (File entry : entries) {
                // A files listing skips folders, and a folders listing skips files.
                if (entry.isFile() != files)
                    continue;
                xml.startTag("", files ? "f" : "d").attribute("", "n", entry.getName());
                if (files)
                    xml.attribute("", "s", "" + entry.length());
                xml.attribute("", "m", "" + entry.lastModified()).endTag("", files ? "f" : "d");
            }
        }
        xml.endTag("", tag);
        xml.endDocument();
        return out.toString();
    }

    /** "Drive:\folder\name" to the local path; a path of no known drive is taken as it is. */
    private String localPath(String remotePath) {
        // With Local: mapped to /storage/emulated/0, "Local:\DCIM\a.jpg" becomes
        // "/storage/emulated/0/DCIM/a.jpg" and a bare "Local:" gives the root itself; an unknown
        // drive such as "C:\a" becomes "C:/a".
        String path = remotePath.replace("\\", "/");
        int separator = path.indexOf("/");
        String drive = separator >= 0 ? path.substring(0, separator) : path;
        return drivePaths.containsKey(drive) ? drivePaths.get(drive) + path.substring(drive.length()) : path;
    }
    //endregion

    //region File commands
    /**
     * FileCmdHeaderType (command, filenamesize, newfilenamesize, command_crc, cmd_value), then the
     * name and the new name; command_crc covers all of it with itself zeroed. Answers a
     * TRemoteFileCmdResultType: cmdresult 1/0, cmderrorcode, cmdreturnvalue = cmd_value.
     */
    private byte[] fileCommand(byte[] content) {
        TRemoteFileCmdResultType result = new TRemoteFileCmdResultType();
        // Starts as a generic error, and only a valid request with a known command changes it.
        result.setCmderrorcode(TRemoteFileCmdResultType.REMOTE_FILE_CMD_ERROR_CODE_GENERIC_ERROR);
        ByteBuffer buffer = ByteBuffer.wrap(content);
        if (content.length >= FILE_CMD_HEADER_SIZE) {
            int command = bt.readIntFromByteBuffer(buffer);
            int nameSize = bt.readIntFromByteBuffer(buffer);
            int newNameSize = bt.readIntFromByteBuffer(buffer);
            int commandCrc = bt.readIntFromByteBuffer(buffer);
            result.setCmdreturnvalue(bt.readIntFromByteBuffer(buffer));
            // The total length must match exactly, and the CRC is computed with command_crc at
            // bytes 12 to 15 zeroed.
            if (content.length == FILE_CMD_HEADER_SIZE + nameSize + newNameSize && crcZeroed(content, 12) == commandCrc) {
                String name = localPath(wideString(content, FILE_CMD_HEADER_SIZE, nameSize));
                String newName = localPath(wideString(content, FILE_CMD_HEADER_SIZE + nameSize, newNameSize));
                BALog.WriteToLog("[" + TAG + "] fileCommand - " + command + " " + name + " " + newName);
                // An unknown command gives null and keeps the generic error.
                Boolean done = command == FILE_CMD_DELETE ? FileOperation.RemoveFile(name)
                        : command == FILE_CMD_RENAME ? FileOperation.RenameFile(name, newName)
                        : command == FILE_CMD_NEW_FOLDER ? FileOperation.NewFolder(name) : null;
                if (done != null) {
                    result.setCmdresult(done ? 1 : 0);
                    result.setCmderrorcode(done ? TRemoteFileCmdResultType.REMOTE_FILE_CMD_ERROR_CODE_NO_ERROR
                            : TRemoteFileCmdResultType.REMOTE_FILE_CMD_ERROR_CODE_CMD_FAILED);
                }
            }
        }
        // The answer is three ints, 12 bytes, in the field order of TRemoteFileCmdResultType.
        ByteBuffer answer = ByteBuffer.allocate(12);
        bt.putInt(answer, result.getCmdresult());
        bt.putInt(answer, result.getCmderrorcode());
        bt.putInt(answer, result.getCmdreturnvalue());
        return answer.array();
    }
    //endregion

    //region Upload (technician to device)
    /**
     * FileUploadRequestHeaderType, then the folder and the file name; requestcrc covers all of it
     * with itself zeroed. A new file is created at once; an existing one is reported with its size.
     */
    private FileUploadRequestResponseExType uploadRequest(byte[] content) {
        FileUploadRequestResponseExType resp = new FileUploadRequestResponseExType();
        // Each early return reports FTP_REQUEST_INVALID, except a CRC mismatch, which reports
        // FTP_REQUEST_BAD_CRC.
        resp.setResultcode(FTP_REQUEST_INVALID);
        ByteBuffer buffer = ByteBuffer.wrap(content);
        FileUploadRequestHeaderType req = new FileUploadRequestHeaderType();
        if (content.length < FileUploadRequestHeaderType.HEADER_SIZE)
            return resp;
        req.setFilesize(BufferTools.readLongFromByteBuffer(buffer));
        req.setFilepathsize(bt.readIntFromByteBuffer(buffer));
        req.setFilenamesize(bt.readIntFromByteBuffer(buffer));
        // requestcrc is the last four bytes of the header, and the buffer jumps there, skipping
        // any fields in between.
        buffer.position(FileUploadRequestHeaderType.HEADER_SIZE - 4);
        int requestCrc = bt.readIntFromByteBuffer(buffer);
        // The folder and name sizes must account for exactly the rest of the payload.
        if (content.length != FileUploadRequestHeaderType.HEADER_SIZE + req.getFilepathsize() + req.getFilenamesize())
            return resp;
        if (crcZeroed(content, FileUploadRequestHeaderType.HEADER_SIZE - 4) != requestCrc) {
            resp.setResultcode(FTP_REQUEST_BAD_CRC);
            return resp;
        }
        // uploadName is the folder, then "/", then the name; only the folder goes through
        // localPath.
        uploadName = localPath(wideString(content, FileUploadRequestHeaderType.HEADER_SIZE, req.getFilepathsize())) + "/"
                + wideString(content, FileUploadRequestHeaderType.HEADER_SIZE + req.getFilepathsize(), req.getFilenamesize());
        // Each request gets a new id, so blocks of an earlier upload no longer match.
        uploadMagicId = FileUtils.GenerateMagicId();
        resp.setMagicid(uploadMagicId);
        File file = new File(uploadName);
        BALog.WriteToLog("[" + TAG + "] uploadRequest - " + uploadName + " size: " + req.getFilesize());
        // An existing file is left as it is and reported with its size and FILETIME; a later block
        // with overwrite at offset 0 empties it.
        if (FileOperation.FileExists(uploadName)) {
            resp.setFileexists(1);
            resp.setFilesize(file.length());
            // Element 0 is the low word and element 1 the high word, as the setters below show.
            int[] fileTime = Utils.ConvertDateToFILETIME(new java.util.Date(file.lastModified()));
            resp.setFilelastwritetimehigh(fileTime[1]);
            resp.setFilelastwritetimelow(fileTime[0]);
            resp.setResultcode(FTP_OK);
        } else {
            resp.setResultcode(FileOperation.CreateFile(uploadName) ? FTP_OK : FTP_REMOTE_FILE_OPEN_FAILED);
        }
        // 0 when the path has no parent folder.
        resp.setFreediskspace(file.getParentFile() != null ? file.getParentFile().getUsableSpace() : 0);
        return resp;
    }

    /**
     * FileUploadBlockHeaderType in its 30-byte form (packetcrc over the header with itself zeroed,
     * blockcrc over the data), then the data, written at blockstart; overwrite empties the file at
     * the first block. Answered when ackblock asks for it or the block failed.
     */
    private FileUploadBlockRespType uploadBlock(byte[] content) {
        FileUploadBlockRespType resp = new FileUploadBlockRespType();
        resp.setResultcode(FTP_REQUEST_INVALID);
        // A payload shorter than the 30-byte header is invalid.
        if (content.length < FileUploadBlockHeaderType.HEADER_SIZE_WIN)
            return resp;
        ByteBuffer buffer = ByteBuffer.wrap(content);
        FileUploadBlockHeaderType block = new FileUploadBlockHeaderType();
        block.setMagicid(bt.readIntFromByteBuffer(buffer));
        block.setFileblock(bt.readIntFromByteBuffer(buffer));
        block.setBlockstart(BufferTools.readLongFromByteBuffer(buffer));
        block.setBlocksize(bt.readIntFromByteBuffer(buffer));
        block.setBlockcrc(bt.readIntFromByteBuffer(buffer));
        // overwrite and ackblock are one byte each, and any nonzero value means true.
        block.setOverwrite(buffer.get() != 0);
        block.setAckblock(buffer.get() != 0);
        int packetCrc = bt.readIntFromByteBuffer(buffer);
        resp.setMagicid(block.getMagicid());
        resp.setBlocknumber(block.getFileblock());
        byte[] data = Arrays.copyOfRange(content, FileUploadBlockHeaderType.HEADER_SIZE_WIN, content.length);
        // The header is rebuilt from the parsed fields to check packetcrc, and the data is checked
        // against blockcrc; a mismatch in either gives FTP_REQUEST_BAD_CRC.
        if (crc.doCRC32_Johnny(block.ToArrayWin()) != packetCrc || crc.doCRC32_Johnny(data) != block.getBlockcrc()) {
            resp.setResultcode(FTP_REQUEST_BAD_CRC);
        } else if (block.getMagicid() == uploadMagicId && data.length == block.getBlocksize()) {
            // The file is opened and closed for each block, and each block seeks to its own
            // blockstart, so blocks can arrive at any offset.
            try (RandomAccessFile file = new RandomAccessFile(uploadName, "rw")) {
                // Truncation happens only on an overwrite block at offset 0, so later blocks never
                // empty the file.
                if (block.getOverwrite() && block.getBlockstart() == 0)
                    file.setLength(0);
                file.seek(block.getBlockstart());
                file.write(data);
                resp.setResultcode(FTP_OK);
            } catch (Exception e) {
                BALog.WriteToLog("[" + TAG + "] uploadBlock - Exception: " + e.getLocalizedMessage());
                resp.setResultcode(FTP_REMOTE_FILE_OPEN_FAILED);
            }
        }
        // A successful block without ackblock gets no reply, while any failure is answered.
        return block.getAckblock() || resp.getResultcode() != FTP_OK ? resp : null;
    }

    /** FileUploadFinishHeaderType: magicid, requestcrc over both with itself zeroed. */
    private FileUploadFinishResponseType uploadFinish(byte[] content) {
        FileUploadFinishResponseType resp = new FileUploadFinishResponseType();
        resp.setResultcode(FTP_REQUEST_INVALID);
        // The payload must be exactly magicid and requestcrc, 8 bytes.
        if (content.length != 8)
            return resp;
        ByteBuffer buffer = ByteBuffer.wrap(content);
        FileUploadFinishHeaderType finish = new FileUploadFinishHeaderType();
        finish.setMagicid(bt.readIntFromByteBuffer(buffer));
        finish.setRequestcrc(bt.readIntFromByteBuffer(buffer));
        resp.setMagicid(finish.getMagicid());
        // The CRC covers both ints with bytes 4 to 7 zeroed.
        if (crcZeroed(content, 4) != finish.getRequestcrc()) {
            resp.setResultcode(FTP_REQUEST_BAD_CRC);
        } else if (finish.getMagicid() == uploadMagicId) {
            BALog.WriteToLog("[" + TAG + "] uploadFinish - " + uploadName + " " + new File(uploadName).length() + " bytes");
            // Reset so that the finished upload's id no longer matches later blocks or finishes,
            // unless that id was 0 itself.
            uploadMagicId = 0;
            resp.setResultcode(FTP_OK);
        }
        return resp;
    }
    //endregion

    /** CRC of content with its four CRC bytes at crcOffset zeroed. */
    private int crcZeroed(byte[] content, int crcOffset) {
        // Works on a copy, so the caller's buffer keeps its CRC bytes.
        byte[] crcZero = content.clone();
        Arrays.fill(crcZero, crcOffset, crcOffset + 4, (byte) 0);
        return crc.doCRC32_Johnny(crcZero);
    }

    /** UTF-16LE text of the given bytes, up to its null character. */
    private static String wideString(byte[] content, int offset, int size) {
        // e.g. the bytes 41 00 42 00 00 00 decode to "AB\0", and the text is cut at the null to
        // give "AB".
        String text = new String(content, offset, size, StandardCharsets.UTF_16LE);
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Returns a new array holding a followed by b.
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
