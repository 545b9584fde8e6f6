package com.britedor.baseapplet.xml;

public class XmlProcessor {
    public static PINCodeResponse ParsePINCodeResponse(String xml) { return new PINCodeResponse(); }
    public static ServerSettings ParseServerSettings(String xml) { return new ServerSettings(); }
    public static UpdateIPResponse ParseUpdateIPResponse(String xml) { return new UpdateIPResponse(); }
    public static ResumeData ParseResumeData(String xml) { return new ResumeData(); }

    public static class UpdateIPResponse {
        public boolean isUpdated() { return false; }
    }
}
