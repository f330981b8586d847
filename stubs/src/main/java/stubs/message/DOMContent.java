/*
 * Stand-in for a message plug-in's content: a Xerces DOM element owned by a DOM message.
 */
package stubs.message;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.mibetix.specification.eoa.component.message.rt.Content;
import org.mibetix.specification.eoa.component.message.rt.ContentFactory;
import org.mibetix.specification.eoa.component.message.rt.ContentSerialization;
import org.mibetix.specification.eoa.component.message.rt.ContentSerializationXML;

public class DOMContent extends ElementNSImpl implements Content {

    private static final long serialVersionUID = 1L;

    DOMContent(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
        super(ownerDocument, namespaceURI, qualifiedName);
    }

    public XMLStreamReader getReader() {
        try {
            return XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(toXML()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public ContentFactory getFactory() {
        return (ContentFactory)getOwnerDocument();
    }

    public String toXML() {
        return serializeContent(ContentSerializationXML.XML, "UTF-8");
    }

    public String serializeContent(ContentSerialization type) {
        return serializeContent(type, "UTF-8");
    }

    public String serializeContent(ContentSerialization type, String encoding) {
        if (!ContentSerializationXML.XML.equals(type)) {
            throw new IllegalArgumentException("Serialization " + type + " is unsupported.");
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(this), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
