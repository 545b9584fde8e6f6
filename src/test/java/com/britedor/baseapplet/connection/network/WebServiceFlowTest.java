package com.britedor.baseapplet.connection.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.britedor.baseapplet.connection.structs.BASyncHttpClient;
import com.britedor.baseapplet.utils.SimpleXML;
import com.britedor.baseapplet.xml.PINCodeResponse;
import com.britedor.baseapplet.xml.ResumeData;
import com.britedor.baseapplet.xml.ServerSettings;
import com.britedor.baseapplet.xml.XmlProcessor;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.URL;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;
import standin.WebService;

/** A PIN's session through the web service, as the app's client and parsers see it (J2, J8's HTTP half). */
@RunWith(RobolectricTestRunner.class)
public class WebServiceFlowTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void issuedSessionIsAnsweredUntilLogout() throws Exception {
        WebService.start();
        StandIn.configure("reset");
        StandIn.configure("pin", "7654321");
        StandIn.configure("auth", "secret");
        StandIn.configure("approval", "on");
        StandIn.configure("wait", "3");
        String techWs = WSDefs.getTechWsURL(SimpleXML.Extract(post(WSDefs.COMSERVER_CHECK_PIN_REGION, "pinCode", "7654321"), "region"));
        PINCodeResponse pin = XmlProcessor.ParsePINCodeResponse(post(techWs + WSDefs.VERIFY_SERVER, "PINCode", "7654321"));
        assertEquals(32, pin.serverpasswd.length());
        String id = pin.macsuid;

        ServerSettings settings = XmlProcessor.ParseServerSettings(post(techWs + WSDefs.GET_SERVER_SETTINGS, "ServerUniqueID", id));
        assertEquals("true", settings.success);
        assertEquals(1, settings.connection_auth_type);
        assertEquals("secret", settings.ba_pass);
        assertTrue(settings.require_local_user_authorization);
        assertEquals(96, BitmapFactory.decodeStream(new URL(settings.companylogourl).openStream()).getWidth());

        assertTrue(XmlProcessor.ParseUpdateIPResponse(post(techWs + WSDefs.UPDATE_IP, "ServerUniqueID", id, "IPCount", "1", "IPAddr0", "127.0.0.1")).isUpdated());
        ResumeData resume = XmlProcessor.ParseResumeData(post(techWs + WSDefs.RESUME_SERVER, "ServerUniqueID", id));
        assertEquals("1", resume.resumed);
        assertEquals("3", SimpleXML.Extract(post(techWs + resume.status_check_url), "result"));
        assertEquals("1", SimpleXML.Extract(post(techWs + WSDefs.LOGOUT, "ServerUniqueID", id), "success"));

        assertEquals("false", XmlProcessor.ParseServerSettings(post(techWs + WSDefs.GET_SERVER_SETTINGS, "ServerUniqueID", id)).success);
        assertFalse(XmlProcessor.ParseUpdateIPResponse(post(techWs + WSDefs.UPDATE_IP, "ServerUniqueID", id)).isUpdated());
        assertEquals("0", XmlProcessor.ParseResumeData(post(techWs + WSDefs.RESUME_SERVER, "ServerUniqueID", id)).resumed);
    }

    private String post(String url, String... form) {
        RequestParams params = new RequestParams("lang", "en", "isAndroid", "1", "os", "android");
        for (int i = 0; i < form.length; i += 2)
            params.put(form[i], form[i + 1]);
        String[] reply = {null};
        new BASyncHttpClient(activity).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                reply[0] = response;
            }

            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable error) {
                reply[0] = "failed " + status + " " + error;
            }
        });
        return reply[0];
    }
}
