package com.britedor.baseapplet.xml;

import com.britedor.utils.BALog;
import com.tickaroo.tikxml.TikXml;

import okio.Buffer;

/**
 * Reads the support web service's XML replies with TikXml, through the $$TypeAdapter classes
 * beside the models. The root element's name is not checked and unknown elements are skipped. A
 * reply that cannot be read (or a null one) gives a fresh model with its defaults, never null.
 */
public class XmlProcessor {
    private static final String TAG = "XmlProcessor";

    private static final TikXml tikXml = new TikXml.Builder().exceptionOnUnreadXml(false).build();

    public static PINCodeResponse ParsePINCodeResponse(String xml) {
        return parse(xml, new PINCodeResponse());
    }

    public static ServerSettings ParseServerSettings(String xml) {
        return parse(xml, new ServerSettings());
    }

    public static UpdateIPResponse ParseUpdateIPResponse(String xml) {
        return parse(xml, new UpdateIPResponse());
    }

    public static ResumeData ParseResumeData(String xml) {
        return parse(xml, new ResumeData());
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String xml, T empty) {
        try {
            return tikXml.read(new Buffer().writeUtf8(xml), (Class<T>) empty.getClass());
        } catch (Exception | AssertionError e) { // TikXml's reader asserts on text that is no XML
            BALog.WriteToLog("[" + TAG + "] " + empty.getClass().getSimpleName() + " - Exception: " + e.getLocalizedMessage());
            return empty;
        }
    }
}
