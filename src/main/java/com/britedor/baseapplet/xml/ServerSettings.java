package com.britedor.baseapplet.xml;

public class ServerSettings {
    public String success = "";
    public String companylogourl = "";
}
