// Stands in for the technician viewer's file transfer (not part of the app): builds the requests of
// packet types 4-7, 16-18 and 32-34 with the app's own ftp structs, prints the answers, and runs
// whole downloads and uploads block by block. The technician's commands drives, list, get, put,
// delete, rename and mkdir call it.
package standin;

import com.britedor.baseapplet.connection.encryption.MyCRC32;
import com.britedor.baseapplet.connection.ftp.structs.FileCmdHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadBlockRequestType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadFinishHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadRequestHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileUploadBlockHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileUploadRequestHeaderType;
import com.britedor.baseapplet.connection.structs.BufferTools;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Gateway.join;

public class FileTransfer {
    /** Sends one request and returns the payload of the app's answer of the same type, or null if none came in time. */
    public interface Exchange {
        byte[] request(int type, byte[] payload) throws IOException;
    }

    public static final int BLOCK = 16384;
    public static final int CMD_DELETE = 1, CMD_RENAME = 2, CMD_NEW_FOLDER = 3;
    private static final BufferTools bt = new BufferTools();
    private static final MyCRC32 crc = new MyCRC32();

    /** Without storage permission the app asks for it first and sends the drives once it has the answer. */
    public static String drives(Exchange ex) throws IOException {
        byte[] answer = ex.request(4, new byte[0]);
        return answer == null ? "no drive list yet (the app asks for storage permission)" : describe(4, answer);
    }

    public static String list(Exchange ex, String path) throws IOException {
        return describe(5, answer(ex, 5, bt.StringToWChars(path))) + "\n" + describe(6, answer(ex, 6, bt.StringToWChars(path)));
    }

    public static String command(Exchange ex, int command, String name, String newName) throws IOException {
        byte[] n = bt.StringToWChars(name), nn = newName == null ? new byte[0] : bt.StringToWChars(newName);
        FileCmdHeaderType h = new FileCmdHeaderType();
        h.setCommand(command);
        h.setFilenamesize(n.length);
        h.setNewfilenamesize(nn.length);
        byte[] request = join(ints(h.getCommand(), h.getFilenamesize(), h.getNewfilenamesize(), 0, h.getCmd_value()), n, nn);
        bt.putInt(ByteBuffer.wrap(request, 12, 4), crc.doCRC32_Johnny(request));
        return describe(7, answer(ex, 7, request));
    }

    /** Downloads the device file remote ("Drive:\folder\name") to local. */
    public static String get(Exchange ex, String remote, File local) throws IOException {
        int cut = remote.lastIndexOf('\\') + 1;
        byte[] path = bt.StringToWChars(remote.substring(0, cut)), name = bt.StringToWChars(remote.substring(cut));
        FileDownloadRequestHeaderType h = new FileDownloadRequestHeaderType();
        h.setFilepathsize(path.length);
        h.setFilenamesize(name.length);
        h.setRequestcrc(crc.doCRC32_Johnny(join(h.ToArrayCrcZero(), path, name)) & 0xFFFFFFFFL);
        ByteBuffer answer = le(answer(ex, 32, join(h.ToArray(), path, name)));
        int magic = answer.getInt(0);
        long size = answer.getLong(8);
        if (answer.getInt(4) == 0 || answer.getInt(44) != 0)
            return describe(32, answer.array());
        try (FileOutputStream out = new FileOutputStream(local)) {
            for (int n = 0; n * (long) BLOCK < size; n++) {
                FileDownloadBlockRequestType b = new FileDownloadBlockRequestType();
                b.setMagicid(magic);
                b.setFileblocknumber(n);
                b.setBlockstart(n * (long) BLOCK);
                b.setBlocksize(BLOCK);
                b.setRequestcrc(crc.doCRC32_Johnny(b.ToArrayCrcZero()));
                ByteBuffer block = le(answer(ex, 33, b.ToArray()));
                byte[] data = Arrays.copyOfRange(block.array(), 20, block.capacity());
                if (block.getInt(16) != 0 || crc.doCRC32_Johnny(data) != block.getInt(12))
                    return describe(33, block.array());
                out.write(data);
            }
        }
        FileDownloadFinishHeaderType f = new FileDownloadFinishHeaderType();
        f.setMagicid(magic);
        f.setRequestcrc(crc.doCRC32_Johnny(f.ToArray()));
        return "get " + remote + " -> " + local + " " + local.length() + " bytes, " + describe(34, answer(ex, 34, f.ToArray()));
    }

    /** Uploads local to the device as remote ("Drive:\folder\name"). */
    public static String put(Exchange ex, File local, String remote) throws IOException {
        int cut = remote.lastIndexOf('\\') + 1;
        byte[] path = bt.StringToWChars(remote.substring(0, cut)), name = bt.StringToWChars(remote.substring(cut));
        FileUploadRequestHeaderType h = new FileUploadRequestHeaderType();
        h.setFilesize(local.length());
        h.setFilepathsize(path.length);
        h.setFilenamesize(name.length);
        h.setRequestcrc(crc.doCRC32_Johnny(join(h.ToArray(), path, name)));
        ByteBuffer answer = le(answer(ex, 16, join(h.ToArray(), path, name)));
        int magic = answer.getInt(0);
        if (answer.getInt(44) != 0)
            return describe(16, answer.array());
        try (RandomAccessFile in = new RandomAccessFile(local, "r")) {
            for (int n = 0; n == 0 || n * (long) BLOCK < local.length(); n++) {
                byte[] data = new byte[(int) Math.min(BLOCK, local.length() - n * (long) BLOCK)];
                in.readFully(data);
                FileUploadBlockHeaderType b = new FileUploadBlockHeaderType();
                b.setMagicid(magic);
                b.setFileblock(n);
                b.setBlockstart(n * (long) BLOCK);
                b.setBlocksize(data.length);
                b.setBlockcrc(crc.doCRC32_Johnny(data));
                b.setOverwrite(true);
                b.setAckblock(true);
                b.setPacketcrc(crc.doCRC32_Johnny(b.ToArrayWin()));
                ByteBuffer block = le(answer(ex, 17, join(b.ToArrayWin(), data)));
                if (block.getInt(8) != 0)
                    return describe(17, block.array());
            }
        }
        byte[] finish = ints(magic, 0);
        bt.putInt(ByteBuffer.wrap(finish, 4, 4), crc.doCRC32_Johnny(finish));
        return "put " + local + " -> " + remote + " " + local.length() + " bytes, " + describe(18, answer(ex, 18, finish));
    }

    /** The words of a command as paths; a path with spaces is given in double quotes. */
    public static List<String> paths(String words) {
        List<String> paths = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(words);
        while (m.find())
            paths.add(m.group(1) != null ? m.group(1) : m.group(2));
        return paths;
    }

    private static byte[] answer(Exchange ex, int type, byte[] payload) throws IOException {
        byte[] answer = ex.request(type, payload);
        if (answer == null)
            throw new IOException("no answer of type " + type);
        return answer;
    }

    /** A readable line for an answer of the file transfer. */
    public static String describe(int type, byte[] p) {
        ByteBuffer b = le(p);
        switch (type) {
            case 4: case 5: case 6:
                return new String(p, StandardCharsets.UTF_8);
            case 7:
                return "file command: result " + b.getInt(0) + " error " + Integer.toHexString(b.getInt(4)) + " value " + b.getInt(8);
            case 16:
                return "upload request: magic " + b.getInt(0) + " exists " + b.getInt(4) + " size " + b.getLong(8) + " code " + b.getInt(44) + " free " + b.getLong(48);
            case 32:
                return "download request: magic " + b.getInt(0) + " exists " + b.getInt(4) + " size " + b.getLong(8) + " code " + b.getInt(44);
            case 33:
                return "download block " + b.getInt(4) + ": " + b.getInt(8) + " bytes, code " + b.getInt(16);
            case 17:
                return "upload block " + b.getInt(4) + ": code " + b.getInt(8);
            default:
                return "finish: magic " + b.getInt(0) + " code " + b.getInt(4);
        }
    }

    private static ByteBuffer le(byte[] p) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            b.putInt(v);
        return b.array();
    }
}
