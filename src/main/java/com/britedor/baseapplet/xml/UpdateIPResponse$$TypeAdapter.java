/*
 * Reads and writes the UpdateIPResponse element. Its only child tag, updated, is bound through a
 * one-entry map to a binder that unescapes the text into the field. fromXml handles root
 * attributes, then alternates between child elements and loose text until neither is left.
 * exceptionOnUnreadXml decides whether anything unexpected throws or is skipped. toXml writes the
 * root and, when updated is set, its one child.
 */
package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.TypeConverterNotFoundException;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.converter.htmlescape.HtmlEscapeStringConverter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps UpdateIPResponse to and from XML; its one field passes through HtmlEscapeStringConverter.
 */
public class UpdateIPResponse$$TypeAdapter implements TypeAdapter<UpdateIPResponse> {

    /**
     * Holds only the updated binder, so any other child tag name finds no entry and goes to the
     * unknown-tag branch.
     */
    private Map<String, ChildElementBinder<UpdateIPResponse>> childElementBinders = new HashMap<>();

    // Type converter instances
    private HtmlEscapeStringConverter typeConverter1 = new HtmlEscapeStringConverter();

    public UpdateIPResponse$$TypeAdapter() {
        this.childElementBinders.put("updated", new ChildElementBinder<UpdateIPResponse>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, UpdateIPResponse value) throws IOException {
                // Attributes on <updated> must be drained before its text can be read, and in
                // strict mode only xmlns ones are allowed.
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                try {
                    // With several updated tags, the last one read is kept.
                    value.updated = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    // Passed on untouched so the catch below does not wrap it.
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    // Other converter or reader failures come out as an IOException with the
                    // original as its cause.
                    throw new IOException(exception);
                }
            }
        });
    }

    /**
     * Starts from a fresh UpdateIPResponse, so an absent tag leaves it not updated. Root
     * attributes follow the same skip-or-throw rule as child attributes.
     */
    @Override
    public UpdateIPResponse fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        UpdateIPResponse value = new UpdateIPResponse();
        while(reader.hasAttribute()) {
            String attrName = reader.nextAttributeName();
            if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                reader.skipAttributeValue();
            } else {
                // In strict mode a stray root attribute aborts the parse before any child is read.
                throw new IOException("Could not map the xml attribute with the name \'" + attrName + "\' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
        }

        // Repeats until a pass finds neither a child element nor text. For example,
        // <updateIPResponse>ok<updated>1</updated></updateIPResponse> with strict mode off skips
        // ok, then reads updated, then returns.
        while(true) {
            while(reader.hasElement()) {
                reader.beginElement();
                String nodeName = reader.nextElementName();
                ChildElementBinder<UpdateIPResponse> childElementBinder = this.childElementBinders.get(nodeName);
                if (childElementBinder != null) {
                    childElementBinder.fromXml(reader, config, value);
                    // The binder leaves the element open after its text, and closing it here moves
                    // the reader to the next sibling.
                    reader.endElement();
                } else if (config.exceptionOnUnreadXml()) {
                    throw new IOException("Could not map the xml element with the tag name <" + nodeName + "> at path \'" + reader.getPath() + "\' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                } else {
                    // Skips the unknown tag together with its content and closing tag.
                    reader.skipRemainingElement();
                }
            }

            if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw new IOException("Could not map the xml element\'s text content at path \'" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element\'s text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                }

                reader.skipTextContent();
            } else {
                // The root's own closing tag is not consumed here; the caller closes it.
                return value;
            }
        }
    }

    /**
     * A null value writes nothing, and a null elementName falls back to the tag "updateIPResponse".
     */
    @Override
    public void toXml(XmlWriter writer, TikXmlConfig config, UpdateIPResponse value, String elementName) throws IOException {
        if (value != null) {
            if (elementName == null) {
                writer.beginElement("updateIPResponse");
            } else {
                writer.beginElement(elementName);
            }

            // A null updated writes an empty root with no child.
            if (value.updated != null) {
                writer.beginElement("updated");
                try {
                    // The converter escapes the text on the way out, the reverse of the read in
                    // the binder.
                    writer.textContent(typeConverter1.write(value.updated));
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }

                writer.endElement();
            }

            // Closes the root begun with elementName or updateIPResponse.
            writer.endElement();
        }

    }
}
