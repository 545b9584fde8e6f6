package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter;

/**
 * The getserversettings reply. Only a success of "false" counts as a failure. The last three
 * fields are the connection settings the gateway connection reads from the "serverSettings"
 * preferences under the same names.
 */
@Xml
public class ServerSettings {
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String success = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String companylogourl = "";
    /** 0 = no authentication, 1 = password (ba_pass). */
    @PropertyElement
    public int connection_auth_type;
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String ba_pass = "";
    @PropertyElement
    public boolean require_local_user_authorization;
}
