package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter;

/**
 * The updateip reply. The gateway connection starts only once the service reports the addresses
 * as updated ("1").
 */
@Xml
public class UpdateIPResponse {
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String updated = "";

    public boolean isUpdated() {
        return updated.equals("1");
    }
}
