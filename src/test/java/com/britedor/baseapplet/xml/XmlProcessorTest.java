package com.britedor.baseapplet.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.britedor.utils.BALog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The web service's replies as the callers read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlProcessorTest {

    @Rule public TemporaryFolder logs = new TemporaryFolder();

    @Before
    public void logToTemp() {
        BALog.INSTANCE.setDirectory(logs.getRoot() + "/");
    }

    @Test
    public void validPinReplyGivesTheSessionFields() {
        PINCodeResponse r = XmlProcessor.ParsePINCodeResponse("<?xml version=\"1.0\"?><response><valid>1</valid>"
                + "<macsuid>U1</macsuid><serverid>42</serverid><serverpasswd>p&amp;w</serverpasswd><gatewayip>127.0.0.1</gatewayip>"
                + "<gatewaytcpport>5000</gatewaytcpport><supportrequestid>7</supportrequestid><agent_private_key>a-</agent_private_key>"
                + "<agent_sign_sid>S</agent_sign_sid><unknown><x>1</x></unknown></response>");
        assertEquals("1", r.valid);
        assertEquals("U1", r.macsuid);
        assertEquals("p&w", r.serverpasswd);
        assertEquals("5000", r.gatewaytcpport);
        assertEquals("a-", r.agentPrivateKey);
        assertEquals("S", r.agentSignSid);
        assertEquals("", r.failureMessage.customError.errorType);
    }

    @Test
    public void refusalCarriesTitleAndCustomError() {
        PINCodeResponse r = XmlProcessor.ParsePINCodeResponse("<r><valid>0</valid><failuretitle>Busy</failuretitle>"
                + "<failuremessage><customerror><errortype>2</errortype><errormsg>Leave a message?</errormsg>"
                + "<erroryesurl>http://y</erroryesurl><errornourl>http://n</errornourl></customerror></failuremessage></r>");
        assertEquals("0", r.valid);
        assertEquals("Busy", r.failureTitle);
        assertEquals("2", r.failureMessage.customError.errorType);
        assertEquals("Leave a message?", r.failureMessage.customError.errorMsg);
        assertEquals("http://y", r.failureMessage.customError.errorYesUrl);
        assertEquals("http://n", r.failureMessage.customError.errorNoUrl);
        assertEquals("", r.failureMessage.customError.errorOkUrl);
        // a failuremessage without customerror still gives one to read
        assertEquals("", XmlProcessor.ParsePINCodeResponse("<r><failuremessage/></r>").failureMessage.customError.errorMsg);
    }

    @Test
    public void serverSettingsCarryTheConnectionSettings() {
        ServerSettings s = XmlProcessor.ParseServerSettings("<s><success>true</success><companylogourl>http://l/logo.png?a=1&amp;b=2</companylogourl>"
                + "<connection_auth_type>1</connection_auth_type><ba_pass>secret</ba_pass>"
                + "<require_local_user_authorization>true</require_local_user_authorization></s>");
        assertEquals("true", s.success);
        assertEquals("http://l/logo.png?a=1&b=2", s.companylogourl);
        assertEquals(1, s.connection_auth_type);
        assertEquals("secret", s.ba_pass);
        assertTrue(s.require_local_user_authorization);
        s = XmlProcessor.ParseServerSettings("<s><success>false</success></s>");
        assertEquals("false", s.success);
        assertEquals(0, s.connection_auth_type);
        assertFalse(s.require_local_user_authorization);
    }

    @Test
    public void updateIpAndResumeReplies() {
        assertTrue(XmlProcessor.ParseUpdateIPResponse("<u><updated>1</updated></u>").isUpdated());
        assertFalse(XmlProcessor.ParseUpdateIPResponse("<u><updated>0</updated></u>").isUpdated());
        ResumeData d = XmlProcessor.ParseResumeData("<d><resumed>1</resumed><status_check_url>status.php?id=a&amp;b</status_check_url></d>");
        assertEquals("1", d.resumed);
        assertEquals("status.php?id=a&b", d.status_check_url);
        assertEquals("", d.show_queue_position);
    }

    @Test
    public void unreadableRepliesGiveDefaultsNotNull() {
        assertFalse(XmlProcessor.ParseUpdateIPResponse(null).isUpdated());
        assertEquals("", XmlProcessor.ParsePINCodeResponse("Service unavailable").failureMessage.customError.errorType);
        assertEquals("", XmlProcessor.ParseResumeData("<d><resumed>1</d>").resumed);
        assertEquals("", XmlProcessor.ParseServerSettings("").success);
    }
}
