/*
 * Holds five string values, each bound to a child element with exactly the same name as the field.
 * Each value passes through HtmlEscapeStringConverter whenever it is read or written.
 */
package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter;

@Xml
public class ResumeData {
    /**
     * Every field defaults to "", so a missing element never leaves a field null.
     */
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String resumed = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String show_queue_position = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String show_queue_position_url = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String status_check_url = "";
    @PropertyElement(converter = HtmlEscapeStringConverter.class)
    public String show_queue_timeout = "";
}
