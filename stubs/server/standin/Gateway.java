// Stand-in for the support gateway and the technician's viewer behind it (not part of the app): a
// TCP server on 127.0.0.1 that takes the app's SOPEN (the signed-challenge variant and a first
// 200 WAIT when StandIn says so), then plays the viewer's side of the binary handshake with the
// app's own packet, key and secure-string classes for the session the web service stand-in issued.
// Then it answers the app's session end, takes `tech <command...>` (command(): one case and one
// small method per command) and prints every packet it receives in readable form (describe()).
package standin;

import com.britedor.baseapplet.connection.encryption.Base64;
import com.britedor.baseapplet.connection.encryption.HMACSHA256;
import com.britedor.baseapplet.connection.encryption.MyCRC32;
import com.britedor.baseapplet.connection.encryption.PBKDF2HMACSHA256;
import com.britedor.baseapplet.connection.encryption.SecureString;
import com.britedor.baseapplet.connection.encryption.TMD5;
import com.britedor.baseapplet.connection.encryption.TRC4Crypt;
import com.britedor.baseapplet.connection.structs.ClipboardHeaderType;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketDecoderNew;
import com.britedor.baseapplet.connection.structs.PacketEncoderNew;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.connection.structs.PtrByteArray;
import com.britedor.baseapplet.connection.structs.image.ImgHeaderType;
import com.britedor.baseapplet.connection.structs.image.ImgRequestType;
import com.britedor.baseapplet.utils.SimpleXML;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.utils.opus.OpusDecoder;
import com.britedor.utils.opus.OpusEncoder;
import com.britedor.utils.opus.OpusException;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import sw.msp.videochat.utils.VideoPacket;

public class Gateway implements Runnable {
    private static final String USER = "Administrator";

    private static ServerSocket server;
    private static final Set<String> waited = ConcurrentHashMap.newKeySet();
    /** The connection held in the queue (server wait POSITION) until `tech take`. */
    private static volatile Gateway queued;
    /** The connection of the latest accepted SOPEN: the technician that commands go to. */
    public static volatile Gateway tech;
    /** Every packet the technicians received, in order, across reconnections. */
    public static final List<PacketDecoded> received = new CopyOnWriteArrayList<>();
    private static int cursor;

    private final Socket socket;
    private BufferedInputStream in;
    private OutputStream out;
    private final PacketEncoderNew encoder = new PacketEncoderNew();
    private final PacketDecoderNew decoder = new PacketDecoderNew();
    private StandIn.Session session;
    private byte[] password;
    private int keepAliveSeq;
    private int sysInfoMagic;
    /** CLIENT_READY was answered OK: the session runs. */
    public volatile boolean ready;

    private Gateway(Socket socket) {
        this.socket = socket;
    }

    /** Starts the server (once), hands its port to StandIn and forgets earlier connections. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Thread connection = new Thread(new Gateway(server.accept()), "Gateway connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        print("[gateway] accept: " + e);
                    }
                }
            }, "Gateway");
            accept.setDaemon(true);
            accept.start();
        }
        if (tech != null) tech.close();
        if (queued != null) queued.close();
        tech = queued = null;
        received.clear();
        cursor = 0;
        monitor = "";
        waited.clear();
        StandIn.gatewayPort = server.getLocalPort();
        return StandIn.gatewayPort;
    }

    /** The next received packet of this type after the last one taken, or null (yet). */
    public static synchronized PacketDecoded poll(int type) {
        for (int i = cursor; i < received.size(); i++) {
            if (received.get(i).packetType == type) {
                cursor = i + 1;
                return received.get(i);
            }
        }
        return null;
    }

    @Override
    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            if (open()) {
                handshake();
                while (true) {
                    handle(receive());
                }
            }
        } catch (IOException e) {
            print("[tech] connection closed" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
        } finally {
            close();
        }
    }

    //region Text phase
    private boolean open() throws IOException {
        String[] sopen = readLine().split(" ");
        session = sopen.length > 1 && sopen[0].equals("SOPEN") ? StandIn.sessions.get(sopen[1]) : null;
        if (session == null) {
            writeLine("404 NOT_FOUND");
            return false;
        }
        if (StandIn.signedOpen) {
            String challenge = HexFormat.of().formatHex(Utils.GenRandomData(16));
            writeLine("401 AUTH_REQ_CHLNG " + challenge);
            String[] sauth = readLine().split(" ");
            if (sopen.length < 6 || !sopen[5].equals(session.agentSignSid) || sauth.length < 3
                    || !sauth[0].equals("SAUTH") || !signedByAgent(challenge, sauth[1], sauth[2])) {
                writeLine("403 AUTH_FAILED");
                return false;
            }
        }
        if (StandIn.waitFirst && waited.add(session.serverId)) {
            writeLine("200 WAIT");
            if (!StandIn.holdInQueue) {
                sleep(300);
            } else if (!inQueue()) {
                return false;
            }
        }
        writeLine("200 CONNECTED " + session.serverId);
        tech = this;
        return true;
    }

    /** Holds the session in the queue until `tech take` (true) or until the app logs it out (false). */
    private boolean inQueue() {
        queued = this;
        while (queued == this && StandIn.sessions.containsKey(session.serverId)) sleep(50);
        if (queued != this) return true;
        queued = null;
        print("[gateway] session " + session.serverId + " left the queue");
        return false;
    }

    /** The challenge's signature verifies with the agent public key issued, which the app names. */
    private boolean signedByAgent(String challenge, String signatureHex, String publicKey) {
        try {
            String pem = new String(java.util.Base64.getDecoder().decode(publicKey.replace('-', '=')), StandardCharsets.US_ASCII);
            byte[] der = java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(session.agentKeys.getPublic());
            verifier.update(challenge.getBytes(StandardCharsets.US_ASCII));
            return java.util.Arrays.equals(der, session.agentKeys.getPublic().getEncoded())
                    && verifier.verify(HexFormat.of().parseHex(signatureHex));
        } catch (Exception e) {
            print("[gateway] SAUTH refused: " + e);
            return false;
        }
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("closed during the text phase");
            if (c != '\r') line.append((char) c);
        }
        print("[gateway] <- " + line);
        return line.toString();
    }

    private void writeLine(String line) throws IOException {
        print("[gateway] -> " + line);
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
    //endregion

    //region Viewer side of the handshake
    private void handshake() throws IOException {
        int mode = StandIn.answerMode;
        int aesKeySize = StandIn.aesKeySize;
        send(PacketTypes.PACKET_AUTH_HELLO, "<hello/>");
        String hello = text(expect(PacketTypes.PACKET_AUTH_HELLO));
        String challenge = SimpleXML.Extract(hello, "challenge");
        String answer;
        password = session.serverPassword.getBytes();
        if (mode >= 2) {
            password = derive(session.serverPassword.getBytes(), SimpleXML.Extract(hello, "salt"), 32);
            answer = HMACSHA256.HMAC_SHA256_String(challenge.getBytes(), join((USER + ":").getBytes(), password));
        } else {
            answer = Utils.MD5(challenge + ":" + USER + ":" + session.serverPassword);
        }
        send(PacketTypes.PACKET_AUTH_STAGE1, "<ANSWER>" + Base64.encodeBytes(answer.getBytes()).replace("=", "-") + "</ANSWER>"
                + (mode >= 2 ? "<ANSWER_MODE>" + mode + "</ANSWER_MODE>" : "")
                + "<SESSION_REQ>" + secure(keyDigest(challenge), "<MODE>desktop</MODE>") + "</SESSION_REQ>");
        String stage1 = text(expect(PacketTypes.PACKET_AUTH_STAGE1));
        if (!SimpleXML.FindVariable(stage1, "validated")) return;

        String sessionId = SimpleXML.Extract(stage1, "id");
        byte[] agentKey = sessionKey(unsecure(keyDigest(sessionId), SimpleXML.Extract(stage1, "session")));
        String info = unsecure(agentKey, SimpleXML.Extract(stage1, "sessioninfo"));
        if (mode >= 2) {
            decoder.setHMACKeyFromMasterKey(session.serverPassword.getBytes(), salt(SimpleXML.Extract(info, "ass")), saltRounds(SimpleXML.Extract(info, "ass")));
            encoder.setHMACKeyFromMasterKey(session.serverPassword.getBytes(), salt(SimpleXML.Extract(info, "vss")), saltRounds(SimpleXML.Extract(info, "vss")));
        }

        String seed = Utils.GenRandomString(256);
        String params = "<aes_supported>" + (aesKeySize > 0) + "</aes_supported><aes_key_size>" + aesKeySize + "</aes_key_size>"
                + "<viewer_version>5.00.00</viewer_version><request_id>" + session.supportRequestId + "</request_id>"
                + "<aes_hmac_supported>true</aes_hmac_supported>";
        send(PacketTypes.PACKET_AUTH_STAGE2, "<SESSION>" + secure(keyDigest(sessionId), seed) + "</SESSION><PARAMS>" + secure(keyDigest(seed), params) + "</PARAMS>");
        if (!text(expect(PacketTypes.PACKET_AUTH_STAGE2)).contains("<OK/>")) return;

        send(PacketTypes.PACKET_SESSION_START, "<START/>");
        String start = text(expect(PacketTypes.PACKET_SESSION_START));
        int algorithm = aesKeySize == 0 ? 4 : aesKeySize == 256 ? 3 : aesKeySize == 192 ? 2 : 1;
        encoder.setEncryptionKey(sessionKey(seed), algorithm, aesKeySize, aesKeySize > 0);
        decoder.setEncryptionKey(agentKey, algorithm, aesKeySize, aesKeySize > 0);
        if (start.contains("<AUTH_REQUIRED/>")) {
            send(PacketTypes.PACKET_SESSION_START, "<CRED/><PASS>" + (StandIn.techPassword != null ? StandIn.techPassword : StandIn.baPass) + "</PASS>");
            start = text(expect(PacketTypes.PACKET_SESSION_START));
        }
        if (start.contains("<OK/>")) {
            send(PacketTypes.PACKET_CLIENT_READY, "<VIEWER_UID>" + session.supportRequestId + "</VIEWER_UID>");
        }
    }

    /** Takes packets until one of this type comes; handles the others as usual. */
    private PacketDecoded expect(int type) throws IOException {
        PacketDecoded packet = receive();
        while (packet.packetType != type) {
            handle(packet);
            packet = receive();
        }
        return packet;
    }

    /** PBKDF2-SHA256 of a master key over a "B64(salt):n" string, n + 20000 rounds. */
    private static byte[] derive(byte[] master, String salt, int length) {
        return PBKDF2HMACSHA256.PBKDF2HMACSHA256(master, salt(salt).value, saltRounds(salt), length);
    }

    private static PtrByteArray salt(String salt) {
        PtrByteArray key = new PtrByteArray();
        key.value = Base64.decode(salt.split(":")[0].replace("-", "="));
        return key;
    }

    private static int saltRounds(String salt) {
        return Integer.parseInt(salt.split(":")[1]) + 20000;
    }

    /** The secure-string key of a seed: PBKDF2 (answer mode 2) or the MD5 hex of seed:user:password. */
    private byte[] keyDigest(String seed) {
        if (StandIn.answerMode >= 2) {
            return PBKDF2HMACSHA256.PBKDF2HMACSHA256(join((USER + ":").getBytes(), password, new byte[1]), seed.getBytes(), 1024, 256);
        }
        TMD5 md5 = new TMD5();
        md5.HashBuffer(join((seed + ":" + USER + ":").getBytes(), password));
        return md5.DigestArray().getBytes();
    }

    /** The packet key of a session seed: PBKDF2 (answer mode 2) or the seed RC4-encrypted with user:password. */
    private byte[] sessionKey(String seed) {
        if (StandIn.answerMode >= 2) {
            return PBKDF2HMACSHA256.PBKDF2HMACSHA256(join((USER + ":").getBytes(), password, new byte[1]), seed.getBytes(), 4096, 256);
        }
        return new TRC4Crypt(join((USER + ":").getBytes(), password)).RC4Crypt(seed.getBytes());
    }

    private static String secure(byte[] key, String text) {
        SecureString secure = new SecureString(key, StandIn.answerMode >= 2 ? SecureString.ssCipherAES : SecureString.ssCipherRC4);
        secure.SaveToString_V2(text);
        return secure.GetSecureBase64Text();
    }

    private static String unsecure(byte[] key, String text) throws IOException {
        SecureString secure = new SecureString(key, StandIn.answerMode >= 2 ? SecureString.ssCipherAES : SecureString.ssCipherRC4);
        if (!secure.LoadFromBase64(text)) throw new IOException("secure string refused");
        return secure.Text;
    }
    //endregion

    //region Packets
    private PacketDecoded receive() throws IOException {
        PacketDecoded packet = decoder.decode(in);
        received.add(packet);
        print("[tech] <- " + describe(packet));
        return packet;
    }

    /** What the technician does by itself with a packet it receives. */
    private void handle(PacketDecoded packet) throws IOException {
        String text = text(packet);
        if (packet.packetType == PacketTypes.PACKET_CLIENT_READY && text.contains("<OK/>")) {
            ready = true;
        } else if (packet.packetType == PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE && text.contains("APPLET_CLOSED_BY_CLIENT")) {
            end();
        } else if (packet.packetType == PacketTypes.PCK_DISPLAY_MONITOR_INFO) {
            monitor = SimpleXML.Extract(text, "selected");
        } else if (packet.packetType == PacketTypes.PCKT_IMAGE) {
            paintImage(packet);
        } else if (packet.packetType == PacketTypes.PCK_VIDEO_CHAT_RMT_CLOSE_MODULE) {
            stopMedia();
        } else if (packet.packetType == PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA) {
            fitVideo(packet.content);
        }
    }

    public synchronized void send(int type, byte[] data) throws IOException {
        print("[tech] -> " + typeName(type) + " (" + data.length + " bytes)");
        out.write(encoder.encode(type, data));
        out.flush();
    }

    public void send(int type, String text) throws IOException {
        send(type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Type name, length, and the text of a text payload. */
    public static String describe(PacketDecoded packet) {
        String head = typeName(packet.packetType) + " (" + packet.content.length + " bytes)";
        switch (packet.packetType) {
            case PacketTypes.PCKT_IMAGE: return head + ": " + describeImage(packet);
            case PacketTypes.PCK_VOIP_CALL_DATA: case PacketTypes.PCK_VIDEO_CHAT_AUDIO_DATA: return head + ": " + opus(packet.content);
            case PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA: return head + ": " + videoPacket(packet.content);
            case PacketTypes.PCKT_SET_CLIPBOARD: return head + ": " + describeClipboard(packet);
            case PacketTypes.PCK_VIDEO_CHAT_DATA_RCV_CONFIRM:
                return head + ": " + ByteBuffer.wrap(packet.content).order(ByteOrder.LITTLE_ENDIAN).getLong() + " bytes received";
            case 4: case 5: case 6: case 7: case 16: case 17: case 18: case 32: case 33: case 34:
                return head + ": " + FileTransfer.describe(packet.packetType, packet.content);
            default:
                String text = text(packet);
                return !text.isEmpty() && text.codePoints().allMatch(c -> c >= 32 && c != 0xfffd || c == '\n' || c == '\r' || c == '\t')
                        ? head + ": " + (text.length() > 400 ? text.substring(0, 400) + "..." : text) : head;
        }
    }

    public static String typeName(int type) {
        for (Field field : PacketTypes.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == type && !field.getName().startsWith("PACKET_FLAG")) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.format("0x%08x", type);
    }

    public static String text(PacketDecoded packet) {
        return new String(packet.content, StandardCharsets.UTF_8);
    }
    //endregion

    //region Commands
    /** One `tech` step: its words after "tech". Returns what was done. */
    public static String command(String... words) throws IOException {
        if (words.length > 0 && words[0].equals("take")) return take();
        Gateway t = tech;
        if (t == null) throw new IllegalStateException("tech: no technician connected");
        String rest = String.join(" ", java.util.Arrays.asList(words).subList(Math.min(1, words.length), words.length));
        switch (words.length > 0 ? words[0] : "") {
            case "keepalive": return t.keepAlive();
            case "drop": return t.drop();
            case "end": return t.end();
            case "chat": return t.chat(rest);
            case "drives": return FileTransfer.drives(t::fileRequest);
            case "list": return FileTransfer.list(t::fileRequest, FileTransfer.paths(rest).get(0));
            case "get": return t.get(FileTransfer.paths(rest));
            case "put": return FileTransfer.put(t::fileRequest, new java.io.File(FileTransfer.paths(rest).get(0)), FileTransfer.paths(rest).get(1));
            case "delete": return FileTransfer.command(t::fileRequest, FileTransfer.CMD_DELETE, FileTransfer.paths(rest).get(0), null);
            case "rename": return FileTransfer.command(t::fileRequest, FileTransfer.CMD_RENAME, FileTransfer.paths(rest).get(0), FileTransfer.paths(rest).get(1));
            case "mkdir": return FileTransfer.command(t::fileRequest, FileTransfer.CMD_NEW_FOLDER, FileTransfer.paths(rest).get(0), null);
            case "typing": return t.typing(rest);
            case "nick": return t.nick(rest);
            case "icon": return t.icon(rest);
            case "sysinfo": return t.sysinfo(rest);
            case "shell": return t.shell();
            case "laser": return t.laser(words);
            case "monitor": return t.monitor(rest);
            case "image": return t.imageRequest();
            case "picture": return t.savePicture(rest);
            case "pause": return t.desktop(PacketTypes.PCK_SUSPEND_REMOTE_DESKTOP, "remote desktop paused");
            case "resume": return t.desktop(PacketTypes.PCK_RESUME_REMOTE_DESKTOP, "remote desktop resumed");
            case "clipboard": return t.clipboard(rest);
            case "voip": return t.voip(rest);
            case "video": return t.video(rest);
            default:
                throw new IllegalArgumentException("tech: unknown command '" + String.join(" ", words) + "' (take, keepalive, drop, end, chat, drives, list, get, put, delete, rename, mkdir, typing, nick, icon, sysinfo, shell, laser, monitor, image, picture, pause, resume, clipboard, voip, video)");
        }
    }

    /** The technician takes the session waiting in the queue: the gateway answers 200 CONNECTED. */
    private static String take() {
        Gateway waiting = queued;
        if (waiting == null) throw new IllegalStateException("tech: no session waits in the queue");
        queued = null;
        return "session " + waiting.session.serverId + " taken from the queue";
    }

    private String keepAlive() throws IOException {
        send(PacketTypes.PACKET_KEEPALIVE, "<SEQ>" + ++keepAliveSeq + "</SEQ>");
        return "keep-alive " + keepAliveSeq + " sent";
    }

    /** Closes the connection as a network failure would. */
    private String drop() {
        close();
        return "connection dropped";
    }

    /** The technician ends the session; the app closes the connection. */
    private String end() throws IOException {
        send(PacketTypes.PACKET_LOGOUT, new byte[0]);
        return "session ended";
    }

    private String chat(String message) throws IOException {
        send(PacketTypes.PCK_CHAT_MESSAGE, message);
        return "chat message sent";
    }

    /** typing [on|off]: the technician's typing state. */
    private String typing(String state) throws IOException {
        boolean off = state.equals("off");
        send(off ? PacketTypes.PCK_CHAT_IS_NOT_TYPING : PacketTypes.PCK_CHAT_IS_TYPING, new byte[0]);
        return off ? "not typing" : "typing";
    }

    private String nick(String name) throws IOException {
        send(PacketTypes.PCK_CHAT_PEER_NICKNAME, name);
        return "nickname sent";
    }

    private String icon(String url) throws IOException {
        send(PacketTypes.PCK_CHAT_PEER_ICONURL, url);
        return "icon URL sent";
    }

    /** sysinfo <req> (dash, proclist, network, applist, servlist, sysevents, ...): the answer comes as 147/148 or 103. */
    private String sysinfo(String req) throws IOException {
        send(PacketTypes.PCK_REQ_SYS_INFO, "<magicid>" + ++sysInfoMagic + "</magicid><req>" + req + "</req>");
        return "system info request " + sysInfoMagic + " sent";
    }

    private String shell() throws IOException {
        send(PacketTypes.PCK_RMT_SYS_SHELL_OPEN, new byte[0]);
        return "shell open requested";
    }

    /** laser on | move <x> <y> | off; move carries x and y as two little-endian ints. */
    private String laser(String... words) throws IOException {
        switch (words.length > 1 ? words[1] : "") {
            case "on": send(PacketTypes.PCK_LASER_POINTER_ON, new byte[0]); break;
            case "off": send(PacketTypes.PCK_LASER_POINTER_OFF, new byte[0]); break;
            case "move":
                send(PacketTypes.PCK_LASER_POINTER_MOVE, java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                        .putInt(Integer.parseInt(words[2])).putInt(Integer.parseInt(words[3])).array());
                break;
            default: throw new IllegalArgumentException("tech: laser on | move <x> <y> | off");
        }
        return "laser " + String.join(" ", words).substring(6);
    }
    //endregion

    //region File transfer (FileTransfer builds and reads the packets)
    /** Sends a file transfer request and waits (20 s at most) for the app's answer of its type. */
    private byte[] fileRequest(int type, byte[] payload) throws IOException {
        int from = received.size();
        send(type, payload);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(5)) {
            for (int i = from; i < received.size(); i++) {
                if (received.get(i).packetType == type) return received.get(i).content;
            }
        }
        return null;
    }

    /** Downloads a device file to a local path, making its folder. */
    private String get(List<String> paths) throws IOException {
        java.io.File local = new java.io.File(paths.get(1)).getAbsoluteFile();
        local.getParentFile().mkdirs();
        return FileTransfer.get(this::fileRequest, paths.get(0), local);
    }
    //endregion

    //region Remote desktop
    /** Image bytes received, which the flow control acknowledgement reports. */
    private long imageBytes;
    /** The remote screen the image blocks paint. */
    public volatile BufferedImage screen;
    /** The monitor the app said was selected, or the technician selected last: the images' monitor. */
    private static volatile String monitor = "";

    private String monitor(String id) throws IOException {
        send(PacketTypes.PCK_SET_ACTIVE_DISPLAY, id);
        monitor = id;
        return "monitor " + id + " selected";
    }

    private String imageRequest() throws IOException {
        ImgRequestType request = new ImgRequestType();
        request.ImgFormat = ImgHeaderType.FMT_JPEG_80;
        request.ForceFullImage = 1;
        request.calcCRC32();
        send(PacketTypes.PCKT_IMAGE, request.getBytes());
        return "full image requested";
    }

    /** picture <file.png>: the screen the image blocks painted so far, as a PNG (its folder made). */
    private String savePicture(String file) throws IOException {
        if (screen == null) return "no picture yet";
        java.io.File png = new java.io.File(file).getAbsoluteFile();
        png.getParentFile().mkdirs();
        ImageIO.write(screen, "png", png);
        return "picture of monitor " + monitor + " (" + screen.getWidth() + "x" + screen.getHeight() + ") saved to " + file;
    }

    private String desktop(int type, String done) throws IOException {
        send(type, new byte[0]);
        return done;
    }

    /** clipboard TEXT sets the device's clipboard; clipboard alone asks the app for it (it answers with PCKT_SET_CLIPBOARD). */
    private String clipboard(String text) throws IOException {
        if (text.isEmpty()) {
            send(PacketTypes.PCKT_GET_CLIPBOARD, new byte[0]);
            return "clipboard asked for";
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ClipboardHeaderType header = new ClipboardHeaderType();
        header.ClipType = 1;
        header.ClipSize = data.length;
        header.calcCRC32(data);
        send(PacketTypes.PCKT_SET_CLIPBOARD, join(header.getBytes(), data));
        return "clipboard sent";
    }

    /** Paints the block (a JPEG) on the screen and acknowledges the image bytes received so far. */
    private void paintImage(PacketDecoded packet) throws IOException {
        ImgHeaderType header = new ImgHeaderType();
        header.loadFromBytes(packet.content);
        BufferedImage block = ImageIO.read(new ByteArrayInputStream(packet.content, header.getSize(), header.BlockSize));
        if (screen == null || screen.getWidth() != header.ImgWidth || screen.getHeight() != header.ImgHeight) {
            screen = new BufferedImage(header.ImgWidth, header.ImgHeight, BufferedImage.TYPE_INT_RGB);
        }
        screen.getGraphics().drawImage(block, header.BlockX, header.BlockY, null);
        imageBytes += packet.content.length;
        send(PacketTypes.PCK_IMAGE_FLOW_CONTROL, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(imageBytes).array());
    }

    /** The image header, with its header CRC and the block's CRC checked. */
    private static String describeImage(PacketDecoded packet) {
        ImgHeaderType header = new ImgHeaderType();
        header.loadFromBytes(packet.content);
        int headerCRC = header.HeaderCRC;
        header.HeaderCRC = 0;
        byte[] block = java.util.Arrays.copyOfRange(packet.content, header.getSize(), packet.content.length);
        return "image " + header.SeqNumber + " of monitor " + monitor + ": block " + header.BlockX + "," + header.BlockY + " " + header.BlockWidth + "x" + header.BlockHeight
                + " of " + header.ImgWidth + "x" + header.ImgHeight + " (screen " + header.ScreenWidth + "x" + header.ScreenHeight + "), format "
                + header.ImgFormat + ", " + header.BlockSize + " bytes, header CRC " + (header.calcCRC32() == headerCRC ? "ok" : "WRONG")
                + ", block CRC " + (block.length == header.BlockSize && new MyCRC32().doCRC32_Johnny(block) == header.BlockCRC ? "ok" : "WRONG");
    }

    private static String describeClipboard(PacketDecoded packet) {
        ClipboardHeaderType header = new ClipboardHeaderType();
        header.loadFromBytes(packet.content);
        byte[] data = java.util.Arrays.copyOfRange(packet.content, header.header_size, packet.content.length);
        return new MyCRC32().doCRC32_Johnny(data) == header.ClipCRC ? "clipboard: " + new String(data, StandardCharsets.UTF_8) : "clipboard with a WRONG CRC";
    }
    //endregion

    //region VoIP and video chat
    /** voip start|stop: opens the call and sends a tone as Opus voice data, or closes it. */
    private String voip(String what) throws IOException {
        stopMedia();
        if (what.equals("stop")) {
            send(PacketTypes.PCK_VOIP_CALL_CLOSE, new byte[0]);
            return "voip call closed";
        } else if (!what.equals("start")) {
            throw new IllegalArgumentException("tech: voip start|stop");
        }
        send(PacketTypes.PCK_VOIP_CALL_OPEN, new byte[0]);
        startMedia(PacketTypes.PCK_VOIP_CALL_DATA, false);
        return "voip call opened, sending Opus";
    }

    /** video request|start|stop: asks the user, starts the call and sends pictures and Opus, or stops it. */
    private String video(String what) throws IOException {
        switch (what) {
            case "request":
                send(PacketTypes.PCK_VIDEO_CHAT_CALL_START_REQUEST, new byte[0]);
                return "video call requested";
            case "start":
                send(PacketTypes.PCK_VIDEO_CHAT_RMT_EXT_LOAD, new byte[0]);
                send(PacketTypes.PCK_VIDEO_CHAT_RMT_EXT_START_STREAM, new byte[0]);
                startMedia(PacketTypes.PCK_VIDEO_CHAT_AUDIO_DATA, true);
                return "video call started, sending pictures and Opus";
            case "stop":
                stopMedia();
                send(PacketTypes.PCK_VIDEO_CHAT_RMT_CLOSE_MODULE, new byte[0]);
                return "video call stopped";
            default:
                throw new IllegalArgumentException("tech: video request|start|stop");
        }
    }

    private volatile Thread media;
    private static OpusDecoder opusCheck;
    /** The viewer shows the user's video at 160x120. */
    private static final long VIDEO_PIXELS = 160 * 120;
    private boolean largerVideo;

    /** Every 20 ms a frame of the microphone stand-in's tone as Opus (the app's encoder); with pictures, every 100 ms a picture. */
    private void startMedia(int audioType, boolean pictures) {
        media = new Thread(() -> {
            OpusEncoder opus = new OpusEncoder();
            try {
                opus.init(48000, 2, OpusDecoder.OPUS_APPLICATION_VOIP);
                byte[] pcm = new byte[3840], packet = new byte[3840];
                for (int frame = 0; !Thread.interrupted(); frame++) {
                    for (int i = 0; i < 960; i++) {
                        short s = Microphone.tone(frame * 960 + i);
                        pcm[4 * i] = pcm[4 * i + 2] = (byte) s;
                        pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (s >> 8);
                    }
                    send(audioType, java.util.Arrays.copyOf(packet, opus.encode(pcm, 960, packet)));
                    if (pictures && frame % 5 == 0) send(PacketTypes.PCK_VIDEO_CHAT_VIDEO_DATA, picture(frame / 5));
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // stopped
            } catch (IOException | OpusException e) {
                print("[tech] media stopped: " + e);
            }
            opus.close();
        }, "Technician media");
        media.setDaemon(true);
        media.start();
    }

    /** The first of a run of pictures larger than the viewer shows has it ask the app to capture that many pixels (REINIT_CAPTURE). */
    private void fitVideo(byte[] data) throws IOException {
        VideoPacket p = VideoPacket.parse(data);
        boolean larger = p != null && (long) p.width * p.height > VIDEO_PIXELS;
        if (larger && !largerVideo) {
            send(PacketTypes.PCK_VIDEO_CHAT_REINIT_CAPTURE, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(VIDEO_PIXELS).array());
        }
        largerVideo = larger;
    }

    private void stopMedia() {
        if (media != null) media.interrupt();
        media = null;
    }

    /**
     * A 64x48 key frame in the app's VideoPacket, its payload in the stand-in codec's plain form
     * (width and height as big-endian ints, then the I420 planes): a grey ramp moving with n.
     */
    private static byte[] picture(int n) {
        int width = 64, height = 48, chroma = (width / 2) * (height / 2);
        java.nio.ByteBuffer plain = java.nio.ByteBuffer.allocate(8 + width * height + 2 * chroma).putInt(width).putInt(height);
        for (int i = 0; i < width * height; i++) plain.put((byte) (i % width * 4 + n));
        for (int i = 0; i < 2 * chroma; i++) plain.put((byte) 128);
        return new VideoPacket(3, width, height, 1, 0, plain.capacity(), plain.array()).toByteArray();
    }

    /** Received Opus decoded, to check it: samples per channel and peak. */
    private static synchronized String opus(byte[] packet) {
        try {
            if (opusCheck == null) {
                opusCheck = new OpusDecoder();
                opusCheck.init(48000, 2, OpusDecoder.OPUS_APPLICATION_VOIP);
            }
            short[] pcm = new short[5760 * 2];
            int samples = opusCheck.decode(packet, pcm), peak = 0;
            for (int i = 0; i < samples * 2; i++) peak = Math.max(peak, Math.abs(pcm[i]));
            return "Opus, " + samples + " samples, peak " + peak;
        } catch (OpusException e) {
            return "not Opus: " + e.getMessage();
        }
    }

    private static String videoPacket(byte[] data) {
        VideoPacket p = VideoPacket.parse(data);
        return p == null ? "not a VideoPacket" : p.width + "x" + p.height + (p.frameType == 3 ? " key" : " delta") + " frame, " + p.length + " bytes" + centre(p);
    }

    /** The colour at the centre of a picture in the stand-in codec's plain form (BT.601 full range). */
    private static String centre(VideoPacket p) {
        int w = p.width, h = p.height, chromaWidth = (w + 1) / 2, chroma = chromaWidth * ((h + 1) / 2);
        if (p.length != 8 + w * h + 2 * chroma) return "";
        int uv = 8 + w * h + h / 4 * chromaWidth + w / 4;
        int y = p.encodedBytes[8 + h / 2 * w + w / 2] & 0xFF, u = (p.encodedBytes[uv] & 0xFF) - 128, v = (p.encodedBytes[uv + chroma] & 0xFF) - 128;
        return String.format(", colour #%02x%02x%02x at the centre", clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
    //endregion

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            print("[tech] close: " + e);
        }
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) joined.writeBytes(part);
        return joined.toByteArray();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static synchronized void print(String line) {
        System.out.println(line);
    }
}
