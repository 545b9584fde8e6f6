/*
 * Holds the server base URLs and script names that the connection code uses to build request URLs.
 * getTechWsURL picks a region's base URL by filling the #REGION# placeholder in the region
 * template. getStageURL rewrites known host prefixes to their staging hosts; both HTTP clients
 * call it before each post when the stage setting is on. The three URL fields are static but not
 * final, so any code can reassign them, and every later call sees the new value.
 */
package com.britedor.baseapplet.connection.network;

public class WSDefs {

    public static String COMSERVER_BASE_URL         = "https://comserver.corporate.remotedesk.example/comserver/";
    public static String COMSERVER_CHECK_PIN_REGION = "https://pinregion.example/comserver/check_pin_region.php";
    public static String COMSERVER_REGION_BASE_URL  = "https://comserver.#REGION#.remotedesk.example/comserver/";
    public static final String VERIFY_SERVER        = "verifyserver.php";
    public static final String GET_SERVER_SETTINGS  = "getserversettings.php";
    public static final String RESUME_SERVER        = "resumeserver.php";
    public static final String LOGOUT               = "logout.php";
    public static final String UPDATE_IP            = "updateip.php";

    /**
     * The region "legacy", in any letter case, keeps the fixed base URL. Any other value replaces
     * every #REGION# in the template, so "eu" gives the template with "eu" in the host. A null
     * region throws NullPointerException from equalsIgnoreCase.
     */
    public static String getTechWsURL(String region){
        String result = WSDefs.COMSERVER_BASE_URL;
        if (!region.equalsIgnoreCase("legacy")){
            result = WSDefs.COMSERVER_REGION_BASE_URL.replace("#REGION#", region);
        }
        return result;
    }

    /**
     * Each of four host prefixes gets "-stage" inserted right after it, checked in turn, and
     * String.replace changes every occurrence. Corporate comserver and techws hosts are left
     * unchanged, as are techws, login and admin URLs that already contain their "-stage" form. Any
     * URL that matches none of the prefixes comes back as it was.
     */
    public static String getStageURL(String originalURL) {
        String newUrl = originalURL;
        if (newUrl.contains("https://comserver") && !newUrl.contains("https://comserver.corporate")) {
            newUrl = newUrl.replace("https://comserver", "https://comserver-stage");
        }
        if (newUrl.contains("https://techws") && !newUrl.contains("https://techws-stage") && !newUrl.contains("https://techws.corporate")) {
            newUrl = newUrl.replace("https://techws", "https://techws-stage");
        }
        if (newUrl.contains("https://login") && !newUrl.contains("https://login-stage")) {
            newUrl = newUrl.replace("https://login", "https://login-stage");
        }
        if (newUrl.contains("https://admin") && !newUrl.contains("https://admin-stage")) {
            newUrl = newUrl.replace("https://admin", "https://admin-stage");
        }
        return newUrl;
    }

}
