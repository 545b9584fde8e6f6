/*
 * Maps ResumeData to and from XML through TikXml and passes all five string fields through one
 * shared HtmlEscapeStringConverter in both directions. The constructor registers one binder per
 * child tag. Each binder handles the child's attributes and then stores the converted text in the
 * matching field. fromXml reads the element's attributes, hands each child to its binder, and
 * deals with loose text until none is left. toXml writes one child per non-null field, and on both
 * paths converter failures come out as IOException, apart from TypeConverterNotFoundException,
 * which keeps its own type.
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

public class ResumeData$$TypeAdapter implements TypeAdapter<ResumeData> {

    /**
     * Tag names here equal the field names, because ResumeData's annotations give no explicit
     * names. Lookup is exact and case-sensitive, and the map is only read once the constructor has
     * finished.
     */
    private Map<String, ChildElementBinder<ResumeData>> childElementBinders = new HashMap<>();

    // Type converter instances
    private HtmlEscapeStringConverter typeConverter1 = new HtmlEscapeStringConverter();

    /**
     * Every binder uses typeConverter1. Java runs field initialisers before the constructor body,
     * so the converter already exists when these binders are created.
     */
    public ResumeData$$TypeAdapter() {
        this.childElementBinders.put("show_queue_position_url", new ChildElementBinder<ResumeData>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ResumeData value) throws IOException {
                // An attribute on a child, such as <resumed id="1">, is skipped when
                // exceptionOnUnreadXml is off. When it is on, only names with the "xmlns" prefix
                // are skipped, and any other name stops the read.
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                // The child's text goes through the converter's read before it is stored. If a tag
                // repeats, the later value replaces the earlier one.
                try {
                    value.show_queue_position_url = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            }
        });
        this.childElementBinders.put("show_queue_timeout", new ChildElementBinder<ResumeData>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ResumeData value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                try {
                    value.show_queue_timeout = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            }
        });
        this.childElementBinders.put("status_check_url", new ChildElementBinder<ResumeData>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ResumeData value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                try {
                    value.status_check_url = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            }
        });
        this.childElementBinders.put("resumed", new ChildElementBinder<ResumeData>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ResumeData value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                try {
                    value.resumed = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            }
        });
        this.childElementBinders.put("show_queue_position", new ChildElementBinder<ResumeData>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ResumeData value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                try {
                    value.show_queue_position = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            }
        });
    }

    @Override
    public ResumeData fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        // A fresh ResumeData has every field set to "", so any child missing from the input stays
        // an empty string rather than null.
        ResumeData value = new ResumeData();
        // No field maps the resumeData element's own attributes. They are skipped or rejected by
        // the same xmlns rule as the children's attributes, with a longer message that names the
        // builder switch.
        while(reader.hasAttribute()) {
            String attrName = reader.nextAttributeName();
            if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                reader.skipAttributeValue();
            } else {
                throw new IOException("Could not map the xml attribute with the name \'" + attrName + "\' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
        }

        // The loop alternates between consuming child elements and consuming loose text, since the
        // two can interleave, as in <resumeData>x<resumed>1</resumed>y</resumeData>. It exits only
        // when the reader shows neither more children nor text.
        while(true) {
            while(true) {
                while(reader.hasElement()) {
                    reader.beginElement();
                    String nodeName = reader.nextElementName();
                    // A missing binder means an unmapped tag. It aborts the read when
                    // exceptionOnUnreadXml is on. Otherwise the whole child is skipped without
                    // being read.
                    ChildElementBinder<ResumeData> childElementBinder = this.childElementBinders.get(nodeName);
                    if (childElementBinder != null) {
                        childElementBinder.fromXml(reader, config, value);
                        // This closes the child after its binder has consumed the attributes and
                        // the text. The skip branch leaves it out because skipRemainingElement
                        // consumes the child on its own.
                        reader.endElement();
                    } else if (config.exceptionOnUnreadXml()) {
                        throw new IOException("Could not map the xml element with the tag name <" + nodeName + "> at path \'" + reader.getPath() + "\' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                    } else {
                        reader.skipRemainingElement();
                    }
                }

                // Text directly under the root has no target field. It fails the read when
                // exceptionOnUnreadXml is on and is otherwise dropped before the loop looks for
                // more children.
                if (reader.hasTextContent()) {
                    if (config.exceptionOnUnreadXml()) {
                        throw new IOException("Could not map the xml element\'s text content at path \'" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element\'s text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                    }

                    reader.skipTextContent();
                } else {
                    // The root's closing tag is left for the caller to consume.
                    return value;
                }
            }
        }
    }

    @Override
    public void toXml(XmlWriter writer, TikXmlConfig config, ResumeData value, String elementName) throws IOException {
        // A null value produces no output at all.
        if (value != null) {
            // When no name is given, the element is written as resumeData.
            if (elementName == null) {
                writer.beginElement("resumeData");
            } else {
                writer.beginElement(elementName);
            }

            // Only null fields are left out. A field still at its default "" produces an element
            // holding the converter's output for the empty string. Children are written in a fixed
            // order that differs from ResumeData's field order, which fromXml does not depend on.
            if (value.show_queue_position_url != null) {
                writer.beginElement("show_queue_position_url");
                if (value.show_queue_position_url != null) {
                    try {
                        // The converter's write produces the text. Its failures are reported the
                        // same way as on the read path.
                        writer.textContent(typeConverter1.write(value.show_queue_position_url));
                    } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                        throw typeConverterNotFoundException;
                    } catch (Exception exception) {
                        throw new IOException(exception);
                    }
                }

                writer.endElement();
            }

            if (value.show_queue_timeout != null) {
                writer.beginElement("show_queue_timeout");
                if (value.show_queue_timeout != null) {
                    try {
                        writer.textContent(typeConverter1.write(value.show_queue_timeout));
                    } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                        throw typeConverterNotFoundException;
                    } catch (Exception exception) {
                        throw new IOException(exception);
                    }
                }

                writer.endElement();
            }

            if (value.status_check_url != null) {
                writer.beginElement("status_check_url");
                if (value.status_check_url != null) {
                    try {
                        writer.textContent(typeConverter1.write(value.status_check_url));
                    } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                        throw typeConverterNotFoundException;
                    } catch (Exception exception) {
                        throw new IOException(exception);
                    }
                }

                writer.endElement();
            }

            if (value.resumed != null) {
                writer.beginElement("resumed");
                if (value.resumed != null) {
                    try {
                        writer.textContent(typeConverter1.write(value.resumed));
                    } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                        throw typeConverterNotFoundException;
                    } catch (Exception exception) {
                        throw new IOException(exception);
                    }
                }

                writer.endElement();
            }

            if (value.show_queue_position != null) {
                writer.beginElement("show_queue_position");
                if (value.show_queue_position != null) {
                    try {
                        writer.textContent(typeConverter1.write(value.show_queue_position));
                    } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                        throw typeConverterNotFoundException;
                    } catch (Exception exception) {
                        throw new IOException(exception);
                    }
                }

                writer.endElement();
            }

            // This closes the outer element opened above, once all present children have been
            // written.
            writer.endElement();
        }

    }
}
