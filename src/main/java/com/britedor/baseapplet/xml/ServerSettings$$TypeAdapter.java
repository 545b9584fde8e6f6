/*
 * Reads and writes the ServerSettings reply element by looking up each child tag name in a map
 * that holds one binder per field. fromXml handles the root's attributes, then loops over child
 * elements and loose text until neither remains. Each binder consumes its element's attributes and
 * text, and the loop closes that element afterwards. toXml writes the fields back as child
 * elements in a fixed order and leaves out null strings. config.exceptionOnUnreadXml decides
 * whether unknown attributes, tags or text throw or are skipped.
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
 * Maps ServerSettings to and from XML. Strings pass through HtmlEscapeStringConverter; the number
 * and the flag are read as TikXml reads primitives (empty text gives 0 / false).
 */
public class ServerSettings$$TypeAdapter implements TypeAdapter<ServerSettings> {

    /**
     * Keyed by exact tag name, so matching is case-sensitive. It is filled once in the constructor
     * and only read afterwards.
     */
    private Map<String, ChildElementBinder<ServerSettings>> childElementBinders = new HashMap<>();

    // Type converter instances
    private HtmlEscapeStringConverter typeConverter1 = new HtmlEscapeStringConverter();

    /**
     * Each binder runs after the loop in fromXml has opened the element and read its name. A
     * binder must stop after the text content, because the loop calls endElement itself.
     */
    public ServerSettings$$TypeAdapter() {
        // These keys are the wire tag names, and toXml writes the same names. A new field needs
        // both a binder here and a write there.
        this.childElementBinders.put("success", new ChildElementBinder<ServerSettings>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ServerSettings value) throws IOException {
                // Attributes come before text on the reader, so they are drained first. xmlns
                // declarations are skipped even in strict mode.
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                try {
                    // A repeated success tag overwrites the earlier value, so the last one wins.
                    value.success = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    // Rethrown unchanged so the generic catch below does not wrap it.
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    // Any other converter failure surfaces as an IOException carrying the original
                    // as its cause.
                    throw new IOException(exception);
                }
            }
        });
        this.childElementBinders.put("companylogourl", new ChildElementBinder<ServerSettings>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ServerSettings value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                try {
                    value.companylogourl = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            }
        });
        this.childElementBinders.put("connection_auth_type", new ChildElementBinder<ServerSettings>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ServerSettings value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                // Read as an int directly, with no converter, so it skips the try block the string
                // fields use.
                value.connection_auth_type = reader.nextTextContentAsInt();
            }
        });
        this.childElementBinders.put("ba_pass", new ChildElementBinder<ServerSettings>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ServerSettings value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                try {
                    // Held in memory as unescaped text, and toXml escapes it again on the way out.
                    value.ba_pass = typeConverter1.read(reader.nextTextContent());
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            }
        });
        this.childElementBinders.put("require_local_user_authorization", new ChildElementBinder<ServerSettings>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, ServerSettings value) throws IOException {
                while(reader.hasAttribute()) {
                    String attrName = reader.nextAttributeName();
                    if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                        reader.skipAttributeValue();
                    } else {
                        throw new IOException("Unread attribute \'" + attrName + "\' at path " + reader.getPath());
                    }
                }

                // Parsed by the reader's own boolean rule rather than by the converter.
                value.require_local_user_authorization = reader.nextTextContentAsBoolean();
            }
        });
    }

    /**
     * Starts from a fresh ServerSettings, so a field whose tag is absent keeps its default. Root
     * attributes follow the same skip-or-throw rule as child attributes.
     */
    @Override
    public ServerSettings fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        ServerSettings value = new ServerSettings();
        while(reader.hasAttribute()) {
            String attrName = reader.nextAttributeName();
            if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                reader.skipAttributeValue();
            } else {
                // In strict mode any root attribute other than xmlns aborts the whole parse, so no
                // partial ServerSettings is returned.
                throw new IOException("Could not map the xml attribute with the name \'" + attrName + "\' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
        }

        // The outer loop handles mixed content. With exceptionOnUnreadXml off,
        // <success>true</success>x<ba_pass>p</ba_pass> reads success, skips x, comes back, reads
        // ba_pass and then returns.
        while(true) {
            while(reader.hasElement()) {
                reader.beginElement();
                String nodeName = reader.nextElementName();
                ChildElementBinder<ServerSettings> childElementBinder = this.childElementBinders.get(nodeName);
                if (childElementBinder != null) {
                    childElementBinder.fromXml(reader, config, value);
                    // Closes the child the binder just read, because binders never close their own
                    // element.
                    reader.endElement();
                } else if (config.exceptionOnUnreadXml()) {
                    // Strict mode rejects the first unknown child, again with no partial result.
                    throw new IOException("Could not map the xml element with the tag name <" + nodeName + "> at path \'" + reader.getPath() + "\' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                } else {
                    // Consumes the unknown element through its closing tag, so endElement is not
                    // called on this path.
                    reader.skipRemainingElement();
                }
            }

            // Reached only once no child element is pending. Text here belongs to the root itself,
            // not to a child.
            if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw new IOException("Could not map the xml element\'s text content at path \'" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element\'s text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                }

                // Skipping the text lets the loop look for more child elements after it.
                reader.skipTextContent();
            } else {
                // The root's closing tag is left for the caller, just as this loop closes children
                // after a binder or nested adapter returns.
                return value;
            }
        }
    }

    /**
     * A null value writes nothing, and a null elementName falls back to the tag "serverSettings".
     */
    @Override
    public void toXml(XmlWriter writer, TikXmlConfig config, ServerSettings value, String elementName) throws IOException {
        if (value != null) {
            if (elementName == null) {
                writer.beginElement("serverSettings");
            } else {
                writer.beginElement(elementName);
            }

            // A null string writes no tag, so reading it back leaves the default empty string
            // instead of null.
            if (value.success != null) {
                writer.beginElement("success");
                try {
                    writer.textContent(typeConverter1.write(value.success));
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }

                writer.endElement();
            }

            if (value.companylogourl != null) {
                writer.beginElement("companylogourl");
                try {
                    writer.textContent(typeConverter1.write(value.companylogourl));
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }

                writer.endElement();
            }

            // Written on every call with no null check, because an int field always has a value,
            // so 0 is sent as well.
            writer.beginElement("connection_auth_type");
            writer.textContent(value.connection_auth_type);
            writer.endElement();

            if (value.ba_pass != null) {
                writer.beginElement("ba_pass");
                try {
                    writer.textContent(typeConverter1.write(value.ba_pass));
                } catch (TypeConverterNotFoundException typeConverterNotFoundException) {
                    throw typeConverterNotFoundException;
                } catch (Exception exception) {
                    throw new IOException(exception);
                }

                writer.endElement();
            }

            // Like connection_auth_type, this is always written, so false is sent too.
            writer.beginElement("require_local_user_authorization");
            writer.textContent(value.require_local_user_authorization);
            writer.endElement();

            // Closes the root opened above under elementName or the default tag.
            writer.endElement();
        }

    }
}
