/*
 * Stand-in for a message plug-in's runtime message: a Xerces DOM document whose document
 * element is the message content.
 */
package stubs.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.MessagePart;
import org.mibetix.specification.eoa.component.message.rt.Content;
import org.mibetix.specification.eoa.component.message.rt.ContentSerialization;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.component.message.rt.MessageValidationException;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.feature.ws.appdata.ApplicationData;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import stubs.xml.ProviderDocument;

public class DOMMessage extends ProviderDocument implements Message {

    private static final long serialVersionUID = 1L;

    private final InterfaceMessage metadata;

    DOMMessage(DOMMessageFactory factory, InterfaceMessage metadata) {
        super(factory, new Message.Provider() {
            public void spi_setConsumer(Extension extension) {
            }
        }, metadata.getName(), "messageRT");
        this.metadata = metadata;
    }

    public InterfaceMessage getMetadata() {
        return metadata;
    }

    public Message cloneDefinition() {
        return new DOMMessage((DOMMessageFactory)getExtensionFactory(), metadata);
    }

    public Content getContent() {
        return (Content)getDocumentElement();
    }

    public void setContent(Content content) {
        if (getDocumentElement() != null) {
            removeChild(getDocumentElement());
        }
        if (content != null) {
            appendChild(content.getOwnerDocument() == this ? content : importContent(content));
        }
    }

    public Content getContent(String fragmentToEvaluate) {
        throw new UnsupportedOperationException("Message fragments are not supported.");
    }

    public void setContent(String fragmentToEvaluate, Content content) {
        throw new UnsupportedOperationException("Message fragments are not supported.");
    }

    public String evaluateString(QName qName) {
        throw new UnsupportedOperationException("Expressions are not supported.");
    }

    public Number evaluateNumber(QName qName) {
        throw new UnsupportedOperationException("Expressions are not supported.");
    }

    public Node evaluateNode(QName qName) {
        throw new UnsupportedOperationException("Expressions are not supported.");
    }

    public List<Node> evaluateNodes(QName qName) {
        throw new UnsupportedOperationException("Expressions are not supported.");
    }

    public Boolean evaluateBoolean(QName qName) {
        throw new UnsupportedOperationException("Expressions are not supported.");
    }

    /**
     * Validates the content against the schema that declares the payload of the message.
     */
    public void validate() throws MessageValidationException {
        MessagePart payload = metadata.getPart(MessagePart.PAYLOAD);
        if (payload == null || getContent() == null) {
            throw new MessageValidationException("Message " + metadata.getName() + " has no payload.");
        }
        try {
            payload.getReferencedComponent().getRuntimeProvider().validate(getContent());
        } catch (Exception e) {
            throw new MessageValidationException(e.getMessage(), e);
        }
    }

    /**
     * A copy of the element owned by this message.
     */
    public Content importContent(Content content) {
        return copy(content);
    }

    public Content createContent(String localName, String namespaceURI) {
        return new DOMContent(this, namespaceURI, localName);
    }

    public ApplicationData createApplicationData(String localName, String namespaceURI) {
        return new DOMApplicationData(this, namespaceURI, localName);
    }

    /**
     * Imported application data stays application data, with its role.
     */
    @Override
    public Node importNode(Node node, boolean deep) {
        if (!(node instanceof ApplicationData)) {
            return super.importNode(node, deep);
        }
        ApplicationData source = (ApplicationData)node;
        ApplicationData answer = createApplicationData(source.getNodeName(), source.getNamespaceURI());
        answer.setRole(source.getRole());
        answer.setMustUnderstand(source.mustUnderstand());
        copyInto(answer, source);
        return answer;
    }

    public Content parseContent(InputStream inputStream) throws SAXException, IOException {
        return parseContent(new InputSource(inputStream));
    }

    public Content parseContent(String xml) throws SAXException, IOException {
        return parseContent(new InputSource(new java.io.StringReader(xml)));
    }

    public Content parseContent(InputStream inputStream, ContentSerialization type) throws SAXException, IOException {
        return parseContent(inputStream);
    }

    public Content parseContent(InputStream inputStream, ContentSerialization type, String encoding)
            throws SAXException, IOException {
        InputSource source = new InputSource(inputStream);
        source.setEncoding(encoding);
        return parseContent(source);
    }

    public Content parseContent(String xml, ContentSerialization type) throws SAXException, IOException {
        return parseContent(xml);
    }

    public Content parseContent(String xml, ContentSerialization type, String encoding)
            throws SAXException, IOException {
        return parseContent(new ByteArrayInputStream(xml.getBytes(encoding)), type, encoding);
    }

    private Content parseContent(InputSource source) throws SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            return copy(dbf.newDocumentBuilder().parse(source).getDocumentElement());
        } catch (ParserConfigurationException pe) {
            throw new SAXException(pe);
        }
    }

    private Content copy(Element element) {
        Content content = new DOMContent(this, element.getNamespaceURI(), element.getNodeName());
        copyInto(content, element);
        return content;
    }

    private void copyInto(Element target, Element source) {
        NamedNodeMap attributes = source.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            target.setAttributeNodeNS((Attr)importNode(attributes.item(i), true));
        }
        for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
            target.appendChild(importNode(n, true));
        }
    }

    public RootComponent.ComponentType getComponentType() {
        return RootComponent.ComponentType.MESSAGE;
    }

    public InterfaceMessage getRuntimeProvidable() {
        return metadata;
    }
}
