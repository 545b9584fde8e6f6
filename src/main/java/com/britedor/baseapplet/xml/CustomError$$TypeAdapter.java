/*
 * Reads and writes the five text fields of CustomError as XML through TikXml. The constructor
 * fills a map from child tag name to a binder. Each binder handles the child's attributes and then
 * stores the child's text in one field. fromXml walks the element's own attributes, then sends
 * each child through that map, then deals with loose text, and returns once neither children nor
 * text remain. toXml writes the same tags back and leaves out fields that are null. The reader
 * must already be inside the opening tag of the element being read.
 */
package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CustomError$$TypeAdapter implements TypeAdapter<CustomError> {

    /**
     * Keys are exact, case-sensitive tag names, so a tag such as "errorMsg" or "ERRORMSG" finds no
     * binder and takes the unknown-element path in fromXml. The map is filled once in the
     * constructor and only read afterwards.
     */
    private Map<String, ChildElementBinder<CustomError>> childElementBinders = new HashMap<>();

    /**
     * All five binders have the same shape and differ only in the tag and the field they handle. A
     * new field needs an entry here and a matching block in toXml.
     */
    public CustomError$$TypeAdapter() {
        this.childElementBinders.put("erroryesurl", new ChildElementBinder<CustomError>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, CustomError value) throws IOException {
                // Attributes have to be consumed before the text can be read. When
                // exceptionOnUnreadXml is off, every attribute is skipped. When it is on, only
                // names starting with "xmlns" are skipped, and any other attribute, such as
                // id="1", raises an IOException.
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                // This assignment overwrites the field, so if the same tag appears twice the last
                // one wins.
                value.errorYesUrl = reader.nextTextContent();
            }
        });
        this.childElementBinders.put("errortype", new ChildElementBinder<CustomError>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, CustomError value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                value.errorType = reader.nextTextContent();
            }
        });
        this.childElementBinders.put("errornourl", new ChildElementBinder<CustomError>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, CustomError value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                value.errorNoUrl = reader.nextTextContent();
            }
        });
        this.childElementBinders.put("errorokurl", new ChildElementBinder<CustomError>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, CustomError value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                value.errorOkUrl = reader.nextTextContent();
            }
        });
        this.childElementBinders.put("errormsg", new ChildElementBinder<CustomError>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, CustomError value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                value.errorMsg = reader.nextTextContent();
            }
        });
    }

    @Override
    public CustomError fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        // A fresh CustomError has every field set to an empty string, so any tag missing from the
        // input leaves its field as "" rather than null.
        CustomError value = new CustomError();
        // No field maps the root element's own attributes. They are skipped or rejected by the
        // same xmlns rule the binders use, but with a longer message.
        while(reader.hasAttribute()) {
            String attrName = reader.nextAttributeName();
            if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                reader.skipAttributeValue();
            } else {
                throw new IOException("Could not map the xml attribute with the name \'" + attrName + "\' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
        }

        // The nested loops work as one loop. It drains all child elements, then skips or rejects
        // any text that follows, then starts over, because text and elements can alternate, as in
        // <customError>a<errormsg>x</errormsg>b</customError>. The method returns only when the
        // reader reports neither children nor text.
        while(true) {
            while(true) {
                while(true) {
                    while(reader.hasElement()) {
                        reader.beginElement();
                        String nodeName = reader.nextElementName();
                        // A null binder means the tag is unmapped. With exceptionOnUnreadXml on,
                        // one unknown child such as <extra> fails the whole read. With it off,
                        // that child is skipped and reading continues.
                        ChildElementBinder<CustomError> childElementBinder = this.childElementBinders.get(nodeName);
                        if (childElementBinder != null) {
                            childElementBinder.fromXml(reader, config, value);
                            // This closes the child opened by beginElement after its binder has
                            // read the content. The unknown-tag branch does not call it, because
                            // skipRemainingElement consumes the rest of that child itself.
                            reader.endElement();
                        } else if (config.exceptionOnUnreadXml()) {
                            throw new IOException("Could not map the xml element with the tag name <" + nodeName + "> at path \'" + reader.getPath() + "\' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                        } else {
                            reader.skipRemainingElement();
                        }
                    }

                    if (reader.hasTextContent()) {
                        // Text placed directly under the root has no field to go to. It fails the
                        // read when exceptionOnUnreadXml is on and is otherwise discarded before
                        // the loop looks for more children.
                        if (config.exceptionOnUnreadXml()) {
                            throw new IOException("Could not map the xml element\'s text content at path \'" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element\'s text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                        }

                        reader.skipTextContent();
                        continue;
                    }

                    // This point is reached once no children or text remain. The root's closing
                    // tag is not consumed here and is left for the caller.
                    return value;
                }
            }
        }
    }

    @Override
    public void toXml(XmlWriter writer, TikXmlConfig config, CustomError value, String elementName) throws IOException {
        // A null value writes nothing at all, not even an empty element.
        if (value != null) {
            // With no element name given, the tag customError is used. A caller can pass another
            // name when this object sits under a different tag.
            if (elementName == null) {
                writer.beginElement("customError");
            } else {
                writer.beginElement(elementName);
            }

            // Only null fields are left out. A field still holding its default "" produces an
            // element with empty text. Tags are written in a fixed order that differs from the
            // field order in CustomError, and fromXml accepts children in any order.
            if (value.errorYesUrl != null) {
                writer.beginElement("erroryesurl");
                if (value.errorYesUrl != null) {
                    writer.textContent(value.errorYesUrl);
                }

                writer.endElement();
            }

            if (value.errorType != null) {
                writer.beginElement("errortype");
                if (value.errorType != null) {
                    writer.textContent(value.errorType);
                }

                writer.endElement();
            }

            if (value.errorNoUrl != null) {
                writer.beginElement("errornourl");
                if (value.errorNoUrl != null) {
                    writer.textContent(value.errorNoUrl);
                }

                writer.endElement();
            }

            if (value.errorOkUrl != null) {
                writer.beginElement("errorokurl");
                if (value.errorOkUrl != null) {
                    writer.textContent(value.errorOkUrl);
                }

                writer.endElement();
            }

            if (value.errorMsg != null) {
                writer.beginElement("errormsg");
                if (value.errorMsg != null) {
                    writer.textContent(value.errorMsg);
                }

                writer.endElement();
            }

            // This closes the outer element opened at the top, after all of its children.
            writer.endElement();
        }

    }
}
