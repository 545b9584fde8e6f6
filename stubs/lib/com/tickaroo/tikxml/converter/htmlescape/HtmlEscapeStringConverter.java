/*
 * Stand-in for com.tickaroo.tikxml:converter-htmlescape (its HtmlEscapeStringConverter), which no
 * Maven registry serves. Only the members the app calls; the escaping is commons-text's.
 */
package com.tickaroo.tikxml.converter.htmlescape;

import com.tickaroo.tikxml.TypeConverter;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Reads HTML-escaped element text as plain text ("a &amp; b" gives "a & b") and escapes it again
 * when writing.
 */
public class HtmlEscapeStringConverter implements TypeConverter<String> {

    @Override
    public String read(String value) throws Exception {
        return StringEscapeUtils.unescapeHtml4(value);
    }

    @Override
    public String write(String value) throws Exception {
        return StringEscapeUtils.escapeHtml4(value);
    }
}
