// Stand-in state shared by the support web service and gateway stand-ins (not part of the app):
// their configuration (the run's "server" steps) and the sessions that verifyserver issued.
package standin;

import java.security.KeyPair;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandIn {
    /** PINs that verifyserver accepts. */
    public static final java.util.Set<String> pins = ConcurrentHashMap.newKeySet();
    /** Connection settings getserversettings hands to the app. */
    public static int connectionAuthType;
    public static String baPass = "";
    public static boolean requireLocalApproval;
    /** Gateway behaviour. */
    public static boolean waitFirst;
    public static boolean signedOpen;
    public static int answerMode = 2;

    public static class Session {
        public String pin, serverUniqueId, serverId, serverPassword, supportRequestId, agentSignSid;
        public int gatewayPort;
        public KeyPair agentKeys;
    }

    /** Issued sessions by server id. */
    public static final Map<String, Session> sessions = new ConcurrentHashMap<>();
}
