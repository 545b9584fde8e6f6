// Stand-in state shared by the support web service and gateway stand-ins (not part of the app):
// their configuration (the run's "server" steps) and the sessions that verifyserver issued.
package standin;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandIn {
    /** PINs that verifyserver accepts. */
    public static final java.util.Set<String> pins = ConcurrentHashMap.newKeySet();
    /** PINs that verifyserver refuses with a Yes/No question (errortype 2). */
    public static final java.util.Set<String> askPins = ConcurrentHashMap.newKeySet();
    /** The region of PINs longer than six digits (six-digit PINs are "legacy"). */
    public static String region = "eu";
    /** Connection settings getserversettings hands to the app. */
    public static int connectionAuthType;
    public static String baPass = "";
    public static boolean requireLocalApproval;
    /** Gateway behaviour. */
    public static boolean waitFirst = true;
    /** After the WAIT the gateway keeps the app queued until `tech take` (else it connects at once). */
    public static boolean holdInQueue;
    /** Queue position the status check reports after a WAIT. */
    public static int queuePosition = 1;
    public static boolean signedOpen;
    public static int answerMode = 2;
    /** The technician's cipher offer in STAGE2: AES key size, 0 for RC4. */
    public static int aesKeySize = 256;
    /** The password the technician gives when the app asks for one; null: baPass. */
    public static String techPassword;
    /** The gateway stand-in's port (it sets it when it starts); verifyserver hands it out. */
    public static int gatewayPort;
    /** The service's own key pair: it signs each agent public key (agent_public_key_sign). */
    public static final KeyPair serviceKeys = newEcKeyPair();

    public static class Session {
        public String serverUniqueId, serverId, serverPassword, supportRequestId, agentSignSid;
        public int gatewayPort;
        public KeyPair agentKeys;
    }

    /** Issued sessions by server id. */
    public static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** Every crash report received, as its form fields. */
    public static final List<Map<String, String>> crashes = new CopyOnWriteArrayList<>();

    /** The session with the given ServerUniqueID (the app's "serverUniqueID"), or null. */
    public static Session sessionByUniqueId(String serverUniqueId) {
        for (Session session : sessions.values()) {
            if (session.serverUniqueId.equals(serverUniqueId))
                return session;
        }
        return null;
    }

    /**
     * One "server" step: its words after "server". Returns what the setting is now (for crashes,
     * the list of crash reports received).
     *   pin PIN...            PINs verifyserver accepts (digits, as the app sends them)
     *   ask PIN...            PINs refused with a Yes/No question (errortype 2)
     *   region NAME           region of PINs longer than six digits
     *   auth none|PASSWORD    connection authentication (0, or 1 with this password)
     *   approval on|off       local user approval of the technician
     *   wait off|POSITION     gateway answers 200 WAIT first on a new session (by default, then 200
     *                         CONNECTED at once); with POSITION the session stays queued there
     *                         (the status check reports it) until `tech take`
     *   ssign on|off          signed SOPEN (verifyserver issues an agent sign sid)
     *   mode N                answer mode the technician asks for in STAGE1
     *   cipher aes128|aes192|aes256|rc4   the technician's cipher offer
     *   techpass PASSWORD     the password the technician gives (default: the auth one)
     *   crashes               list the crash reports received
     *   reset                 all settings back to their defaults; sessions and crashes dropped
     */
    public static String configure(String... words) {
        String name = words.length > 0 ? words[0] : "";
        String value = words.length > 1 ? words[1] : "";
        List<String> values = Arrays.asList(words).subList(Math.min(1, words.length), words.length);
        switch (name) {
            case "pin": pins.addAll(values); return "pins " + pins;
            case "ask": askPins.addAll(values); return "ask pins " + askPins;
            case "region": region = value; WebService.hosts(); return "region " + region;
            case "auth":
                connectionAuthType = value.equals("none") ? 0 : 1;
                baPass = value.equals("none") ? "" : value;
                return "connection_auth_type " + connectionAuthType + " ba_pass '" + baPass + "'";
            case "approval": requireLocalApproval = value.equals("on"); return "local approval " + requireLocalApproval;
            case "wait":
                waitFirst = holdInQueue = !value.equals("off");
                if (waitFirst)
                    queuePosition = Integer.parseInt(value);
                return "wait " + waitFirst + (holdInQueue ? " queue position " + queuePosition + " until `tech take`" : "");
            case "ssign": signedOpen = value.equals("on"); return "signed SOPEN " + signedOpen;
            case "mode": answerMode = Integer.parseInt(value); return "answer mode " + answerMode;
            case "cipher": aesKeySize = value.equals("rc4") ? 0 : Integer.parseInt(value.replace("aes", "")); return "cipher " + value;
            case "techpass": techPassword = value; return "technician password '" + techPassword + "'";
            case "crashes":
                StringBuilder list = new StringBuilder(crashes.size() + " crash report(s)");
                for (Map<String, String> crash : crashes)
                    list.append("\n  ").append(crash.get("date_local")).append(" ").append(crash.get("error_reason"));
                return list.toString();
            case "reset":
                pins.clear(); askPins.clear(); sessions.clear(); crashes.clear();
                region = "eu"; connectionAuthType = 0; baPass = ""; requireLocalApproval = false;
                waitFirst = true; holdInQueue = false; queuePosition = 1; signedOpen = false; answerMode = 2;
                aesKeySize = 256; techPassword = null;
                WebService.hosts();
                return "reset";
            default:
                throw new IllegalArgumentException("server: unknown setting '" + name
                        + "' (pin, ask, region, auth, approval, wait, ssign, mode, cipher, techpass, crashes, reset)");
        }
    }

    /** A P-256 key pair, as the service issues to each agent. */
    public static KeyPair newEcKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
