/*
 * Feeds XmlProcessor's parsers replies they cannot parse: null, plain text, malformed XML, an
 * empty string and an empty element. Each must give a model whose fields are empty strings or
 * false, never null. Logging goes to a temporary folder for each test.
 */
package com.britedor.baseapplet.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.britedor.utils.BALog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Replies the callers can't read give models with defaults, never null (the readable ones go through the session tests). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlProcessorTest {

    @Rule public TemporaryFolder logs = new TemporaryFolder();

    @Before
    public void logToTemp() {
        BALog.INSTANCE.setDirectory(logs.getRoot() + "/");
    }

    @Test
    public void unreadableRepliesGiveDefaultsNotNull() {
        assertFalse(XmlProcessor.ParseUpdateIPResponse(null).isUpdated());
        assertEquals("", XmlProcessor.ParsePINCodeResponse("Service unavailable").failureMessage.customError.errorType);
        // The resumed element is never closed, so the document is malformed.
        assertEquals("", XmlProcessor.ParseResumeData("<d><resumed>1</d>").resumed);
        assertEquals("", XmlProcessor.ParseServerSettings("").success);
        // failuremessage is present but empty, and its nested customError still gets defaults.
        assertEquals("", XmlProcessor.ParsePINCodeResponse("<r><failuremessage/></r>").failureMessage.customError.errorMsg);
    }
}
