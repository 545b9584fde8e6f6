// Stand-in for the support web service (not part of the app): an HTTPS server on 127.0.0.1 that
// answers the app's form POSTs (PIN region, verifyserver, getserversettings, updateip,
// resumeserver and its status check, logout), serves the company logo and keeps the crash reports
// CrashCrusher submits. Each reply is worked out from the request, StandIn's configuration and the
// sessions verifyserver issued; the XML replies are written through the app's own xml models.
// The app keeps its own service URLs with this server's port in them: the hosts file the run
// names (-Djdk.net.hosts.file, see the pom) points their host names, and their stage hosts, at
// 127.0.0.1, and the run trusts this server's certificate (keytool makes it at start).
// It prints each call it answers: the host it was asked under and the call's key fields.
package standin;

import com.britedor.baseapplet.connection.network.WSDefs;
import com.britedor.baseapplet.crusher.CrashCrusher;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.baseapplet.xml.CustomError;
import com.britedor.baseapplet.xml.PINCodeResponse;
import com.britedor.baseapplet.xml.ResumeData;
import com.britedor.baseapplet.xml.ServerSettings;
import com.britedor.baseapplet.xml.UpdateIPResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tickaroo.tikxml.TikXml;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okio.Buffer;

public class WebService {
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicInteger supportRequests = new AtomicInteger(1000);
    private static final TikXml xml = new TikXml.Builder().build();
    private static HttpsServer server;
    private static String base;
    /** The app's own URLs of the service, before start() puts this server's port in them. */
    private static final String[] URLS = {WSDefs.COMSERVER_CHECK_PIN_REGION, WSDefs.COMSERVER_BASE_URL,
            WSDefs.COMSERVER_REGION_BASE_URL, CrashCrusher.CRASH_CRUSHER_URL};

    /**
     * Starts the service (once) and points the app at it: WSDefs's three URLs and CrashCrusher's,
     * each with this server's port. Returns the legacy service's base URL.
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server.createContext("/", WebService::handle);
            server.start();
        }
        WSDefs.COMSERVER_CHECK_PIN_REGION = withPort(URLS[0]);
        WSDefs.COMSERVER_BASE_URL = base = withPort(URLS[1]);
        WSDefs.COMSERVER_REGION_BASE_URL = withPort(URLS[2]);
        CrashCrusher.CRASH_CRUSHER_URL = withPort(URLS[3]);
        hosts();
        return base;
    }

    /** Writes the run's hosts file: the service's host names for the configured region, and their stage hosts. */
    static void hosts() {
        Set<String> names = new LinkedHashSet<>();
        for (String url : URLS) {
            names.add(host(url.replace("#REGION#", StandIn.region)));
            names.add(host(WSDefs.getStageURL(url.replace("#REGION#", StandIn.region))));
        }
        try {
            Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")), "127.0.0.1 localhost " + String.join(" ", names) + "\n");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * A key pair and certificate for the service's host names (keytool's), which this run then
     * trusts. Made once a run: the run's default TLS context keeps the first trust store it read,
     * so each Robolectric sandbox's service serves the same one.
     */
    private static SSLContext tls() throws Exception {
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            Set<String> names = new LinkedHashSet<>();
            for (String url : URLS)
                names.add("dns:" + host(url).replaceFirst(".*#REGION#", "*"));
            Path keys = Files.createTempDirectory("standin").resolve("keys.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "standin", "-keyalg", "EC", "-dname", "CN=standin", "-ext", "SAN=" + String.join(",", names),
                    "-validity", "2", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "standin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStore", keys.toString());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore"))), "standin".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static String host(String url) {
        return url.replaceFirst("^\\w+://([^/:]+).*", "$1");
    }

    private static String withPort(String url) {
        return url.replaceFirst("^(\\w+://[^/:]+)", "$1:" + server.getAddress().getPort());
    }

    /**
     * The call is the path's last part; the form comes as the body, plus the query string. The
     * region is the host's: comserver[-stage].REGION..., "legacy" on the legacy service's host.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = form(body + "&" + exchange.getRequestURI().getRawQuery());
        String[] path = exchange.getRequestURI().getPath().split("/");
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String region = host.equals(host(URLS[1])) ? "legacy" : host.split("\\.")[1];
        StandIn.Session session = StandIn.sessionByUniqueId(form.getOrDefault("ServerUniqueID", form.get("id")));
        StringBuilder said = new StringBuilder();
        byte[] reply;
        try {
            reply = answer(path[path.length - 1], region, form, session, said);
        } catch (Exception e) {
            reply = ("<error>" + e + "</error>").getBytes(StandardCharsets.UTF_8);
            said.append(e);
        }
        System.out.println("[web] " + host + " " + path[path.length - 1] + ": " + (reply == null ? "not found" : said));
        exchange.getResponseHeaders().set("Content-Type", path[path.length - 1].endsWith(".png") ? "image/png" : "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply != null)
                out.write(reply);
        }
    }

    /** The reply to a call, or null for an unknown one; what the call asked and got goes to said. */
    private static byte[] answer(String call, String region, Map<String, String> form, StandIn.Session session, StringBuilder said) throws Exception {
        said.append(session != null ? "session " + session.serverId + " " : "");
        switch (call) {
            case "check_pin_region.php": {
                String pin = form.getOrDefault("pinCode", "");
                boolean known = StandIn.pins.contains(pin) || StandIn.askPins.contains(pin);
                said.append("PIN ").append(pin).append(known ? " -> region " + regionOf(pin) : " -> unknown");
                return text(known ? "<success>1</success><region>" + regionOf(pin) + "</region>" : "<success>0</success>");
            }
            case "verifyserver.php":
                return verifyServer(region, form.getOrDefault("PINCode", ""), said);
            case "getserversettings.php": {
                ServerSettings settings = new ServerSettings();
                settings.success = session == null ? "false" : "true";
                settings.companylogourl = base + "logo.png";
                settings.connection_auth_type = StandIn.connectionAuthType;
                settings.ba_pass = StandIn.baPass;
                settings.require_local_user_authorization = StandIn.requireLocalApproval;
                said.append("-> success ").append(settings.success).append(", connection auth type ").append(settings.connection_auth_type)
                        .append(", local approval ").append(settings.require_local_user_authorization);
                return write(settings);
            }
            case "updateip.php": {
                UpdateIPResponse response = new UpdateIPResponse();
                response.updated = session == null ? "0" : "1";
                said.append("-> updated ").append(response.updated);
                return write(response);
            }
            case "resumeserver.php": {
                ResumeData resumeData = new ResumeData();
                resumeData.resumed = session == null ? "0" : "1";
                resumeData.status_check_url = session == null ? "" : "statuscheck.php?id=" + session.serverUniqueId;
                said.append("-> resumed ").append(resumeData.resumed);
                return write(resumeData);
            }
            case "statuscheck.php":
                said.append("-> place in queue ").append(session == null ? "(unknown session)" : StandIn.queuePosition);
                return text(session == null ? "<error>unknown session</error>" : "<result>" + StandIn.queuePosition + "</result>");
            case "logout.php": {
                boolean loggedOut = session != null && StandIn.sessions.remove(session.serverId) != null;
                said.append("-> logged out ").append(loggedOut);
                return text("<success>" + (loggedOut ? 1 : 0) + "</success>");
            }
            case "submit_crash.php":
                StandIn.crashes.add(form);
                said.append("crash ").append(form.get("error_reason")).append(" -> kept");
                return text("<success>1</success>");
            case "logo.png":
                said.append("-> the logo");
                return logo();
            default:
                return null;
        }
    }

    /** Issues a session for a configured PIN asked under its region; refuses any other. */
    private static byte[] verifyServer(String region, String pin, StringBuilder said) throws Exception {
        PINCodeResponse response = new PINCodeResponse();
        CustomError error = response.failureMessage.customError;
        if (StandIn.pins.contains(pin) && regionOf(pin).equals(region)) {
            StandIn.Session session = new StandIn.Session();
            session.serverUniqueId = HexFormat.of().formatHex(Utils.GenRandomData(16));
            session.serverId = String.valueOf(100000000 + random.nextInt(900000000));
            session.serverPassword = Utils.GenRandomString(32);
            session.supportRequestId = String.valueOf(supportRequests.incrementAndGet());
            session.gatewayPort = StandIn.gatewayPort;
            session.agentKeys = StandIn.newEcKeyPair();
            session.agentSignSid = StandIn.signedOpen ? HexFormat.of().formatHex(Utils.GenRandomData(16)) : "";
            StandIn.sessions.put(session.serverId, session);

            response.valid = "1";
            response.macsuid = response.serverUniqueID = session.serverUniqueId;
            response.serverid = session.serverId;
            response.serverpasswd = session.serverPassword;
            response.gatewayip = "127.0.0.1";
            response.gatewaytcpport = String.valueOf(session.gatewayPort);
            response.supportrequestid = session.supportRequestId;
            response.agentPrivateKey = pemBase64("PRIVATE KEY", session.agentKeys.getPrivate().getEncoded());
            response.agentPublicKey = pemBase64("PUBLIC KEY", session.agentKeys.getPublic().getEncoded());
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(StandIn.serviceKeys.getPrivate());
            signature.update(response.agentPublicKey.getBytes(StandardCharsets.UTF_8));
            response.agentPublicKeySign = HexFormat.of().formatHex(signature.sign());
            response.agentSignSid = session.agentSignSid;
        } else if (StandIn.askPins.contains(pin)) {
            response.valid = "0";
            response.failureTitle = "No technician available";
            error.errorType = "2";
            error.errorMsg = "No technician can take request " + pin + " now. Leave a message?";
            error.errorYesUrl = base + "leavemessage.php?pin=" + pin;
            error.errorNoUrl = base + "cancelrequest.php?pin=" + pin;
        } else {
            response.valid = "0";
            response.failureTitle = "Invalid PIN";
            error.errorType = "1";
            error.errorMsg = "There is no support request with PIN " + pin + (region.equals("legacy") ? "" : " in region " + region) + ".";
        }
        said.append("PIN ").append(pin).append(" in region ").append(region).append(" -> valid ").append(response.valid)
                .append(response.valid.equals("1") ? ", server " + response.serverid + ", gateway port " + response.gatewaytcpport : ": " + response.failureTitle);
        return write(response);
    }

    private static String regionOf(String pin) {
        return pin.length() <= 6 ? "legacy" : StandIn.region;
    }

    /** A 96x96 logo: a ring drawn from the pixel coordinates. */
    private static byte[] logo() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                double r = Math.hypot(x - 47.5, y - 47.5);
                image.setRGB(x, y, r > 28 && r < 44 ? 0xff1e88e5 : 0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Base64 of the PEM text, '=' sent as '-' (as the app sends Base64 values). */
    private static String pemBase64(String type, byte[] der) {
        String pem = "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
        return Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.US_ASCII)).replace('=', '-');
    }

    private static byte[] write(Object model) throws IOException {
        Buffer buffer = new Buffer();
        xml.write(buffer, model);
        return buffer.readByteArray();
    }

    private static byte[] text(String reply) {
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
