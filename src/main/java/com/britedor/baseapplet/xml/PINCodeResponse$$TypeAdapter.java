/*
 * Converts a PINCodeResponse to and from XML using the TikXml streaming reader and writer. The
 * constructor fills a map from child tag name to a binder, and each binder reads one child element
 * into one field. fromXml creates an empty object, handles the root's attributes, then loops over
 * the children, sending each to its binder by tag name until the root has no content left. toXml
 * works the other way: it writes each non-null field as its own child element, in a fixed order,
 * inside one root element. The config flag exceptionOnUnreadXml decides whether unknown
 * attributes, elements or loose text throw an IOException or are skipped.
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
 * Holds no per-document state beyond the binder map and the converter, both set up at
 * construction, so one instance can be reused for many reads and writes.
 */
public class PINCodeResponse$$TypeAdapter implements TypeAdapter<PINCodeResponse> {
  /**
   * Lookup key is the exact, case-sensitive tag name of a child element directly under the root.
   * The map is filled only in the constructor and only read afterwards, so its HashMap iteration
   * order has no effect on output. A second put with the same key would silently replace the first
   * binder.
   */
  private Map<String,ChildElementBinder<PINCodeResponse>> childElementBinders = new HashMap<String, ChildElementBinder<PINCodeResponse>>();

  /**
   * One converter instance is shared by every converted binder and by every converted block in
   * toXml. Fields read or written through it go through TikXml's HTML-escape string conversion,
   * while the raw String fields bypass it entirely.
   */
  private HtmlEscapeStringConverter typeConverter =  new HtmlEscapeStringConverter();


  /**
   * To add a field safely, three places must agree on the tag name: a put here, a matching block
   * in toXml, and the annotated field in PINCodeResponse. A tag left out here is treated as
   * unknown input during fromXml.
   */
  public PINCodeResponse$$TypeAdapter() {
    // Each binder is called after fromXml has begun the child element and read its name, so the
    // reader sits on that child's attributes. The binder must consume them and then the text, but
    // must not end the element, because fromXml calls endElement right after it returns.
    childElementBinders.put("allowfiletransfer", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         // Attributes have to be drained before nextTextContent can be read. Names starting with
         // "xmlns" are always skipped, even in strict mode: for <allowfiletransfer xmlns:a="u"
         // id="1">, the xmlns:a attribute is skipped and id throws when exceptionOnUnreadXml is
         // true.
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        // The raw text goes through the shared converter before it is stored. A missing-converter
        // error is passed on unchanged, and any other failure is wrapped in an IOException, so a
        // caller only has to handle IOException and that one library exception.
        try {
         object.allowfiletransfer = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // The tag agent_public_key differs from the Java field name agentPublicKey. This field has no
    // converter, so the text is stored exactly as the reader returns it.
    childElementBinders.put("agent_public_key", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
         // An element with no text stores whatever nextTextContent yields for empty content and
         // replaces the "" default, so an empty element is not the same as a missing one.
         object.agentPublicKey = reader.nextTextContent();
      }
    });
    // The lowercase tag failuretitle maps to the camel-case field failureTitle. The text is stored
    // without conversion, like the other agent and failure strings.
    childElementBinders.put("failuretitle", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
         object.failureTitle = reader.nextTextContent();
      }
    });
    // Stores the element's text after conversion as a String. No numeric parsing happens here, so
    // a value such as "30" stays the string "30" and any later use must parse it.
    childElementBinders.put("waitsessiontimeout", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.waitsessiontimeout = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // This binder follows the converted pattern: drain the attributes, read the text, convert it,
    // and store it in keepwaitingquestion.
    childElementBinders.put("keepwaitingquestion", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.keepwaitingquestion = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // The key gatewayhtttpport matches the field name character for character. An incoming
    // <gatewayhttpport> would not match and would be treated as an unknown element.
    childElementBinders.put("gatewayhtttpport", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.gatewayhtttpport = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // The text is kept as a converted String. Whatever tokens the server sends, such as "true" or
    // "1", are stored unchanged in form and are not turned into a boolean.
    childElementBinders.put("valid", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.valid = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // This binder stores supportrequestid after conversion. If the element appears twice under one
    // root, the later one overwrites the earlier one, because each call simply assigns the field.
    childElementBinders.put("supportrequestid", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.supportrequestid = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder that stores allowfilesync. It has the same attribute rule as the others:
    // in strict mode any attribute not starting with "xmlns" throws.
    childElementBinders.put("allowfilesync", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.allowfilesync = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for allowfileshare, with the same drain, read, convert and store steps.
    childElementBinders.put("allowfileshare", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.allowfileshare = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // The underscored tag mandatory_survey_url maps to a field with the same underscored name, and
    // its value is converted like the other converted fields.
    childElementBinders.put("mandatory_survey_url", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.mandatory_survey_url = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // The key is mixed case, and since lookup is case-sensitive, <serveruniqueid> in lowercase
    // would not reach this binder.
    childElementBinders.put("serverUniqueID", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.serverUniqueID = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for showkeepwaitingoption, which stores the converted text as is.
    childElementBinders.put("showkeepwaitingoption", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.showkeepwaitingoption = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // This binder maps the tag agent_private_key to agentPrivateKey and stores the text exactly as
    // read, with no converter.
    childElementBinders.put("agent_private_key", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
         object.agentPrivateKey = reader.nextTextContent();
      }
    });
    // Unlike every other binder, this one does not drain attributes or read text. The nested
    // FailureMessage adapter, looked up from config on each call, consumes the whole child
    // element, attributes included. The object it returns replaces the default FailureMessage
    // instance created with PINCodeResponse.
    childElementBinders.put("failuremessage", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         object.failureMessage = config.getTypeAdapter(FailureMessage.class).fromXml(reader, config);
      }
    });
    // The tag agent_sign_sid maps to agentSignSid, and the text is stored without conversion.
    childElementBinders.put("agent_sign_sid", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
         object.agentSignSid = reader.nextTextContent();
      }
    });
    // A converted binder for chattechidletimeout. The value stays a String, so a timeout such as
    // "120" has to be parsed by whoever uses it.
    childElementBinders.put("chattechidletimeout", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.chattechidletimeout = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // The key isPinCode is case-sensitive, so only that exact spelling is dispatched here, and the
    // converted text is stored in the field of the same name.
    childElementBinders.put("isPinCode", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.isPinCode = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for keepwaitinganswertimeout, which stores the text as a String and does
    // no range check.
    childElementBinders.put("keepwaitinganswertimeout", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.keepwaitinganswertimeout = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for keepwaitingnoresponsemsg, with the usual drain, read, convert and
    // store steps.
    childElementBinders.put("keepwaitingnoresponsemsg", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.keepwaitingnoresponsemsg = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for sessiontimeoutmsg. Conversion failures come out as an IOException
    // that wraps the cause.
    childElementBinders.put("sessiontimeoutmsg", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.sessiontimeoutmsg = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for gatewaytcpport. The port arrives as text, so "8080" is stored as the
    // string "8080".
    childElementBinders.put("gatewaytcpport", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.gatewaytcpport = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for conntestresult, which stores the converted text unchanged in form.
    childElementBinders.put("conntestresult", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.conntestresult = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for waitsessionmessage, with the same pattern as the other converted
    // fields.
    childElementBinders.put("waitsessionmessage", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.waitsessionmessage = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for allowremotedesktop, which keeps the value as a String flag.
    childElementBinders.put("allowremotedesktop", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.allowremotedesktop = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for gatewayudpport, which is stored as text like the other gateway ports.
    childElementBinders.put("gatewayudpport", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.gatewayudpport = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for gatewayip. The address is kept as the string the reader returns after
    // conversion, and it is not validated.
    childElementBinders.put("gatewayip", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.gatewayip = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for noavailabletechsmsg, with the usual drain, read, convert and store
    // steps.
    childElementBinders.put("noavailabletechsmsg", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.noavailabletechsmsg = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for serverid, which stores the converted text.
    childElementBinders.put("serverid", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.serverid = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for maxsimultfilesharesessions. The count stays a String, so "0" and ""
    // are different stored values.
    childElementBinders.put("maxsimultfilesharesessions", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.maxsimultfilesharesessions = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for maxsimultremotedesktopsessions, with the same pattern as the other
    // session-limit fields.
    childElementBinders.put("maxsimultremotedesktopsessions", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.maxsimultremotedesktopsessions = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for serverpasswd, which stores the converted text in the field.
    childElementBinders.put("serverpasswd", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.serverpasswd = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for maxsimultftpsessions, stored as a String.
    childElementBinders.put("maxsimultftpsessions", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.maxsimultftpsessions = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for port, which stores the text without numeric parsing.
    childElementBinders.put("port", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.port = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for perconngwbandwidth, which is kept as the converted String.
    childElementBinders.put("perconngwbandwidth", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.perconngwbandwidth = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // The tag agent_public_key_sign maps to agentPublicKeySign, and the text is stored exactly as
    // read.
    childElementBinders.put("agent_public_key_sign", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
         object.agentPublicKeySign = reader.nextTextContent();
      }
    });
    // A converted binder for macsuid, with the usual drain, read, convert and store steps.
    childElementBinders.put("macsuid", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.macsuid = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for chattechidlemessage, which stores the converted text.
    childElementBinders.put("chattechidlemessage", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.chattechidlemessage = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for leavemessagequestion, with the same pattern as the other message
    // fields.
    childElementBinders.put("leavemessagequestion", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.leavemessagequestion = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for leavemessage. Its key is a different string from
    // leavemessagequestion, so the two never collide in the map.
    childElementBinders.put("leavemessage", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.leavemessage = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // A converted binder for allowusermanage, which stores the converted text as a String.
    childElementBinders.put("allowusermanage", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
        try {
         object.allowusermanage = typeConverter.read(reader.nextTextContent());
        } catch (TypeConverterNotFoundException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    });
    // The tag failuremsgid maps to failureMsgID, and the text is stored without conversion.
    childElementBinders.put("failuremsgid", new ChildElementBinder<PINCodeResponse>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PINCodeResponse object) throws IOException {
         while (reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
            } else {
                reader.skipAttributeValue();
            }
        }
         object.failureMsgID = reader.nextTextContent();
      }
    });
  }

  /**
   * Precondition: the caller has already begun the root element, so the reader is on the root's
   * attributes. The method reads until the root has no more children or text, and it does not end
   * the root element, which stays the caller's job. Fields whose elements never appear keep the
   * defaults from PINCodeResponse's initializers.
   */
  @Override
  public PINCodeResponse fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    // A fresh instance means an absent child leaves its field at the initializer value: "" for
    // strings and a new FailureMessage for failureMessage, never null.
    PINCodeResponse object = new PINCodeResponse();
    
    // Root attributes are never mapped to fields, so in strict mode any attribute except xmlns
    // ones throws, and otherwise each one is skipped.
    while(reader.hasAttribute()) {
            String attributeName = reader.nextAttributeName();
            // Handle only TikXml related attributes
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw new IOException("Could not map the xml attribute with the name '" + attributeName + "' at path "+reader.getPath()+" to java class. " + "Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
);
            } else {
                reader.skipAttributeValue();
            }
    }

    // Each pass consumes exactly one child element or one run of loose text. The loop ends only
    // when neither remains, which means the reader has reached the root's closing tag.
    while(true) {
      if(reader.hasElement()) {
        reader.beginElement();
        String childElementName = reader.nextElementName();
        // A null result means the tag is not registered in the constructor.
        ChildElementBinder<PINCodeResponse> childElementBinder = this.childElementBinders.get(childElementName);
        if(childElementBinder != null) {
            // The binder consumes the child's contents and endElement then closes it, so every
            // binder must stop just before the closing tag.
            childElementBinder.fromXml(reader,config,object);
            reader.endElement();
        } else {
          // Unknown child tags are fatal in strict mode; otherwise the whole element, including
          // nested content, is skipped.
          if(config.exceptionOnUnreadXml()) {
              throw new IOException("Could not map the xml element with the tag name <" + childElementName + "> at path '"+reader.getPath()+"' to java class. " + "Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
);
          } else {
              reader.skipRemainingElement(); /* Skips the remaining element after beginElement() has been called
                                                For example <unknown attr="4">objects must be ignored</unknown>  */
          }
        }
      } else if (reader.hasTextContent()) {
          // This handles text lying directly inside the root between or around children. No field
          // takes it, so strict mode throws and lenient mode discards it.
          if(config.exceptionOnUnreadXml()) {
              throw new IOException("Could not map the xml element's text content at path '"+reader.getPath()+" to java class. " + "Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
);
          } else {
              reader.skipTextContent();
          }
      }else {
        break;
      }
    }
    // The order of children in the input does not matter, because dispatch is by name. If a tag
    // repeats, the last one wins: two <port> children, "80" then "443", leave port equal to "443".
    return object;
  }

  /**
   * A null object writes nothing at all, not even an empty root. A null elementName falls back to
   * the root tag pINCodeResponse. Children are written in this method's fixed order, which differs
   * from the order in which binders are registered, but fromXml does not depend on order.
   */
  @Override
  public void toXml(XmlWriter writer, TikXmlConfig config, PINCodeResponse object, String elementName) throws IOException {

     if(object == null) {
         return;
     }

     if(elementName == null) {
         writer.beginElement("pINCodeResponse");
     } else {
         writer.beginElement(elementName);
     }
    // Only non-null fields produce an element. Since every String field starts as "", an untouched
    // field is still written, as an element with empty text. A field set to null disappears from
    // the output and comes back as "" on the next read.
    if(object.allowfiletransfer != null) {
      writer.beginElement("allowfiletransfer")
      ;      if(object.allowfiletransfer != null) {
        try {
            // The converter's output becomes the element text. A failure other than a missing
            // converter is wrapped in an IOException, which matches the reading side.
            writer.textContent(
                typeConverter.write(
                    object.allowfiletransfer
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    // Raw fields are handed to the writer unchanged, without the converter that most other fields
    // use.
    if(object.agentPublicKey != null) {
      writer.beginElement("agent_public_key")
      ;      if(object.agentPublicKey != null) {
        writer.textContent(
            object.agentPublicKey
        );
      }
      writer.endElement();
    }

    if(object.failureTitle != null) {
      writer.beginElement("failuretitle")
      ;      if(object.failureTitle != null) {
        writer.textContent(
            object.failureTitle
        );
      }
      writer.endElement();
    }

    if(object.waitsessiontimeout != null) {
      writer.beginElement("waitsessiontimeout")
      ;      if(object.waitsessiontimeout != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.waitsessiontimeout
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.keepwaitingquestion != null) {
      writer.beginElement("keepwaitingquestion")
      ;      if(object.keepwaitingquestion != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.keepwaitingquestion
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.gatewayhtttpport != null) {
      writer.beginElement("gatewayhtttpport")
      ;      if(object.gatewayhtttpport != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.gatewayhtttpport
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.valid != null) {
      writer.beginElement("valid")
      ;      if(object.valid != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.valid
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.supportrequestid != null) {
      writer.beginElement("supportrequestid")
      ;      if(object.supportrequestid != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.supportrequestid
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.allowfilesync != null) {
      writer.beginElement("allowfilesync")
      ;      if(object.allowfilesync != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.allowfilesync
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.allowfileshare != null) {
      writer.beginElement("allowfileshare")
      ;      if(object.allowfileshare != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.allowfileshare
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.mandatory_survey_url != null) {
      writer.beginElement("mandatory_survey_url")
      ;      if(object.mandatory_survey_url != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.mandatory_survey_url
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.serverUniqueID != null) {
      writer.beginElement("serverUniqueID")
      ;      if(object.serverUniqueID != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.serverUniqueID
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.showkeepwaitingoption != null) {
      writer.beginElement("showkeepwaitingoption")
      ;      if(object.showkeepwaitingoption != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.showkeepwaitingoption
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.agentPrivateKey != null) {
      writer.beginElement("agent_private_key")
      ;      if(object.agentPrivateKey != null) {
        writer.textContent(
            object.agentPrivateKey
        );
      }
      writer.endElement();
    }

      // The nested adapter begins and ends its own element under the given name, "failuremessage",
      // so this block has no beginElement or endElement of its own. With the default
      // FailureMessage instance still in place, that element is written.
      if(object.failureMessage != null) {
          config.getTypeAdapter(FailureMessage.class).toXml(writer, config, object.failureMessage, "failuremessage");
      }

    if(object.agentSignSid != null) {
      writer.beginElement("agent_sign_sid")
      ;      if(object.agentSignSid != null) {
        writer.textContent(
            object.agentSignSid
        );
      }
      writer.endElement();
    }

    if(object.chattechidletimeout != null) {
      writer.beginElement("chattechidletimeout")
      ;      if(object.chattechidletimeout != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.chattechidletimeout
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.isPinCode != null) {
      writer.beginElement("isPinCode")
      ;      if(object.isPinCode != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.isPinCode
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.keepwaitinganswertimeout != null) {
      writer.beginElement("keepwaitinganswertimeout")
      ;      if(object.keepwaitinganswertimeout != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.keepwaitinganswertimeout
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.keepwaitingnoresponsemsg != null) {
      writer.beginElement("keepwaitingnoresponsemsg")
      ;      if(object.keepwaitingnoresponsemsg != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.keepwaitingnoresponsemsg
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.sessiontimeoutmsg != null) {
      writer.beginElement("sessiontimeoutmsg")
      ;      if(object.sessiontimeoutmsg != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.sessiontimeoutmsg
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.gatewaytcpport != null) {
      writer.beginElement("gatewaytcpport")
      ;      if(object.gatewaytcpport != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.gatewaytcpport
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.conntestresult != null) {
      writer.beginElement("conntestresult")
      ;      if(object.conntestresult != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.conntestresult
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.waitsessionmessage != null) {
      writer.beginElement("waitsessionmessage")
      ;      if(object.waitsessionmessage != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.waitsessionmessage
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.allowremotedesktop != null) {
      writer.beginElement("allowremotedesktop")
      ;      if(object.allowremotedesktop != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.allowremotedesktop
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.gatewayudpport != null) {
      writer.beginElement("gatewayudpport")
      ;      if(object.gatewayudpport != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.gatewayudpport
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.gatewayip != null) {
      writer.beginElement("gatewayip")
      ;      if(object.gatewayip != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.gatewayip
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.noavailabletechsmsg != null) {
      writer.beginElement("noavailabletechsmsg")
      ;      if(object.noavailabletechsmsg != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.noavailabletechsmsg
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.serverid != null) {
      writer.beginElement("serverid")
      ;      if(object.serverid != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.serverid
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.maxsimultfilesharesessions != null) {
      writer.beginElement("maxsimultfilesharesessions")
      ;      if(object.maxsimultfilesharesessions != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.maxsimultfilesharesessions
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.maxsimultremotedesktopsessions != null) {
      writer.beginElement("maxsimultremotedesktopsessions")
      ;      if(object.maxsimultremotedesktopsessions != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.maxsimultremotedesktopsessions
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.serverpasswd != null) {
      writer.beginElement("serverpasswd")
      ;      if(object.serverpasswd != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.serverpasswd
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.maxsimultftpsessions != null) {
      writer.beginElement("maxsimultftpsessions")
      ;      if(object.maxsimultftpsessions != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.maxsimultftpsessions
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.port != null) {
      writer.beginElement("port")
      ;      if(object.port != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.port
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.perconngwbandwidth != null) {
      writer.beginElement("perconngwbandwidth")
      ;      if(object.perconngwbandwidth != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.perconngwbandwidth
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    // Written as raw text, the same way it is read back by its binder.
    if(object.agentPublicKeySign != null) {
      writer.beginElement("agent_public_key_sign")
      ;      if(object.agentPublicKeySign != null) {
        writer.textContent(
            object.agentPublicKeySign
        );
      }
      writer.endElement();
    }

    if(object.macsuid != null) {
      writer.beginElement("macsuid")
      ;      if(object.macsuid != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.macsuid
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.chattechidlemessage != null) {
      writer.beginElement("chattechidlemessage")
      ;      if(object.chattechidlemessage != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.chattechidlemessage
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.leavemessagequestion != null) {
      writer.beginElement("leavemessagequestion")
      ;      if(object.leavemessagequestion != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.leavemessagequestion
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.leavemessage != null) {
      writer.beginElement("leavemessage")
      ;      if(object.leavemessage != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.leavemessage
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    if(object.allowusermanage != null) {
      writer.beginElement("allowusermanage")
      ;      if(object.allowusermanage != null) {
        try {
            writer.textContent(
                typeConverter.write(
                    object.allowusermanage
                )
            );
        } catch (TypeConverterNotFoundException e) {
           throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
      writer.endElement();
    }

    // This is the last child written, just before the root is closed, and it is passed through
    // raw.
    if(object.failureMsgID != null) {
      writer.beginElement("failuremsgid")
      ;      if(object.failureMsgID != null) {
        writer.textContent(
            object.failureMsgID
        );
      }
      writer.endElement();
    }
    // Closes the root opened at the top of this method. The caller must not end the element again,
    // because each begin here has its own end.
    writer.endElement();
  }
}
