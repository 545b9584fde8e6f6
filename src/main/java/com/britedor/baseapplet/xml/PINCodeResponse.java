/*
 * Holds the fields of one PIN code response message as public Strings plus a nested
 * FailureMessage, mapped to XML child elements through TikXml annotations. Every field starts
 * non-null, so an element that is missing from the input leaves "" or a fresh FailureMessage in
 * place instead of null. The type adapter assigns these fields directly while reading and writes
 * every non-null field back out.
 */
package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter;

/**
 * Fields are public and mutable because the adapter assigns them directly, and code that reads a
 * response must treat "" as "not sent".
 */
@Xml
public class PINCodeResponse {
    /**
     * An explicit name sets the XML tag, so failuretitle in the XML maps to failureTitle here.
     */
    @PropertyElement(name="failuretitle")
    public String failureTitle = "";
    @PropertyElement(name="failuremsgid")
    public String failureMsgID = "";
    /**
     * The default instance is replaced whenever a failuremessage child is read. Because it is
     * never null by default, toXml always writes a failuremessage element unless the field is set
     * to null.
     */
    @Element(name="failuremessage")
    public FailureMessage failureMessage = new FailureMessage();
    @PropertyElement(name = "agent_public_key")
    public String agentPublicKey = "";
    @PropertyElement(name = "agent_public_key_sign")
    public String agentPublicKeySign = "";
    @PropertyElement(name = "agent_private_key")
    public String agentPrivateKey = "";
    @PropertyElement(name = "agent_sign_sid")
    public String agentSignSid = "";
    /**
     * With no name given, the tag is the field name itself, such as <valid>, and the value passes
     * through the HTML-escape converter when read and written.
     */
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String valid = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String serverUniqueID = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String isPinCode = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String serverpasswd = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String serverid = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String port = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String allowremotedesktop = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String allowfiletransfer = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String allowfilesync = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String allowfileshare = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String allowusermanage = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String conntestresult = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String gatewayip = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String gatewaytcpport = "";
    /**
     * The tag is spelled exactly like this field, gatewayhtttpport, so renaming the field changes
     * the expected XML tag.
     */
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String gatewayhtttpport = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String gatewayudpport = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String perconngwbandwidth = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String maxsimultftpsessions = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String maxsimultfilesharesessions = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String maxsimultremotedesktopsessions = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String leavemessage = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String supportrequestid = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String waitsessionmessage = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String waitsessiontimeout = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String chattechidletimeout = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String chattechidlemessage = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String leavemessagequestion = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String sessiontimeoutmsg = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String noavailabletechsmsg = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String showkeepwaitingoption = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String keepwaitinganswertimeout = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String keepwaitingnoresponsemsg = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String keepwaitingquestion = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String macsuid = "";
    /**
     * The field name includes underscores, so the XML tag is mandatory_survey_url verbatim.
     */
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String mandatory_survey_url = "";

}
