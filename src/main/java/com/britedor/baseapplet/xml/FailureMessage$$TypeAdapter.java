package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps FailureMessage to and from XML. PINCodeResponse$$TypeAdapter finds it at run time through
 * config.getTypeAdapter(FailureMessage.class). Its one child, customerror, is handed to the
 * CustomError adapter.
 */
public class FailureMessage$$TypeAdapter implements TypeAdapter<FailureMessage> {

    private Map<String, ChildElementBinder<FailureMessage>> childElementBinders = new HashMap<>();

    public FailureMessage$$TypeAdapter() {
        // No attribute loop here: the CustomError adapter consumes the element's attributes and
        // children itself.
        this.childElementBinders.put("customerror", new ChildElementBinder<FailureMessage>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, FailureMessage value) throws IOException {
                value.customError = config.getTypeAdapter(CustomError.class).fromXml(reader, config);
            }
        });
    }

    /**
     * Starts from a fresh FailureMessage, so customError stays an empty CustomError when the tag
     * is absent. Root attributes follow the same skip-or-throw rule as in the other adapters.
     */
    @Override
    public FailureMessage fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        FailureMessage value = new FailureMessage();
        while(reader.hasAttribute()) {
            String attrName = reader.nextAttributeName();
            if (!config.exceptionOnUnreadXml() || attrName.startsWith("xmlns")) {
                reader.skipAttributeValue();
            } else {
                throw new IOException("Could not map the xml attribute with the name \'" + attrName + "\' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
        }

        while(true) {
            // A known tag is read by its binder and closed here. An unknown one throws or is
            // skipped with its whole subtree.
            while(reader.hasElement()) {
                reader.beginElement();
                String nodeName = reader.nextElementName();
                ChildElementBinder<FailureMessage> childElementBinder = this.childElementBinders.get(nodeName);
                if (childElementBinder != null) {
                    childElementBinder.fromXml(reader, config, value);
                    reader.endElement();
                } else if (config.exceptionOnUnreadXml()) {
                    throw new IOException("Could not map the xml element with the tag name <" + nodeName + "> at path \'" + reader.getPath() + "\' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                } else {
                    reader.skipRemainingElement();
                }
            }

            // Loose text beside the children either throws or is discarded.
            if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw new IOException("Could not map the xml element\'s text content at path \'" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element\'s text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                }

                reader.skipTextContent();
            } else {
                return value;
            }
        }
    }

    /**
     * A null value writes nothing. A null elementName falls back to the tag "failureMessage".
     */
    @Override
    public void toXml(XmlWriter writer, TikXmlConfig config, FailureMessage value, String elementName) throws IOException {
        if (value != null) {
            if (elementName == null) {
                writer.beginElement("failureMessage");
            } else {
                writer.beginElement(elementName);
            }

            if (value.customError != null) {
                config.getTypeAdapter(CustomError.class).toXml(writer, config, value.customError, "customerror");
            }

            writer.endElement();
        }

    }
}
