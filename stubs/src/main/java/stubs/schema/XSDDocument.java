/*
 * Stand-in for a schema plug-in's runtime schema: an XML Schema copied into a Xerces DOM
 * document, validated with the JDK's XML Schema validator.
 */
package stubs.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.validation.Validator;

import org.apache.xerces.dom.DocumentImpl;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.intrface.InterfaceMessageReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.message.MessagePart;
import org.mibetix.specification.eoa.component.types.Schema;
import org.mibetix.specification.eoa.component.types.rt.SchemaDocument;
import org.mibetix.specification.eoa.component.types.rt.SchemaException;
import org.mibetix.specification.eoa.component.types.rt.SchemaValidationException;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.system.SystemContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

import stubs.xml.Dom;
import stubs.xml.ProviderDocument;

public class XSDDocument extends ProviderDocument implements SchemaDocument {

    private static final long serialVersionUID = 1L;

    public static final String MULTIPART_STYLE = "http://www.w3.org/ns/wsdl/style/multipart";
    public static final String IRI_STYLE = "http://www.w3.org/ns/wsdl/style/iri";

    private javax.xml.validation.Schema compiled;

    XSDDocument(XSDFactory factory, RootComponent.ComponentName name, Element schema) {
        super(factory, new SchemaDocument.Provider() {
            public void spi_setConsumer(Extension extension) {
            }
        }, name, "schemaRT");
        Dom.importAsDocumentElement(this, schema);
    }

    public String getTargetNamespace() {
        return getDocumentElement().getAttribute("targetNamespace");
    }

    public void validate(Element element) throws SchemaException, SchemaValidationException {
        try {
            compiled().newValidator().validate(new DOMSource(element));
        } catch (SAXException se) {
            throw new SchemaValidationException(se.getMessage(), se);
        } catch (Exception e) {
            throw new SchemaException(e);
        }
    }

    public void validate(Element element, ContentHandler contentHandler, LexicalHandler lexicalHandler,
            ErrorHandler errorHandler) throws SchemaException {
        try {
            Validator validator = compiled().newValidator();
            validator.setErrorHandler(errorHandler);
            SAXResult result = new SAXResult(contentHandler);
            result.setLexicalHandler(lexicalHandler);
            validator.validate(new DOMSource(element), result);
        } catch (Exception e) {
            throw new SchemaException(e);
        }
    }

    /**
     * A copy of the schema whose document element is renamed.
     */
    public Document clone(String name) throws SchemaException {
        DocumentImpl answer = new DocumentImpl();
        Element root = answer.createElementNS(getTargetNamespace(), name);
        answer.appendChild(root);
        for (org.w3c.dom.Node n = getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            root.appendChild(answer.importNode(n, true));
        }
        return answer;
    }

    /**
     * The payload element of the referenced message allows the multipart style when its type is
     * a sequence of local elements with distinct names, and the IRI style when these are of
     * simple XML Schema types besides.
     */
    public Map<String, InterfaceOperation.Style> modelStyles(InterfaceMessageReference imr) throws SchemaException {
        Map<String, InterfaceOperation.Style> answer = new HashMap<String, InterfaceOperation.Style>();
        MessagePart payload = imr.getReferencedComponent().getPart(MessagePart.PAYLOAD);
        Element declaration = null;
        for (Element element : Dom.children(getDocumentElement(), XMLConstants.W3C_XML_SCHEMA_NS_URI, "element")) {
            if (element.getAttribute("name").equals(payload.getSchemaComponentName())) {
                declaration = element;
            }
        }
        if (declaration == null) {
            throw new SchemaException("Element " + payload.getSchemaComponentQName() + " is undeclared in schema "
                + getName() + ".");
        }
        Element complexType = Dom.child(declaration, XMLConstants.W3C_XML_SCHEMA_NS_URI, "complexType");
        Element sequence = complexType == null ? null
            : Dom.child(complexType, XMLConstants.W3C_XML_SCHEMA_NS_URI, "sequence");
        if (sequence == null) {
            return answer;
        }
        java.util.Set<String> names = new java.util.HashSet<String>();
        boolean simple = true;
        for (org.w3c.dom.Node n = sequence.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element particle = (Element)n;
            if (!"element".equals(particle.getLocalName()) || !particle.hasAttribute("name")
                    || !names.add(particle.getAttribute("name"))) {
                return answer;
            }
            String type = particle.getAttribute("type");
            simple &= type.length() > 0 && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(
                particle.lookupNamespaceURI(type.indexOf(':') < 0 ? null : type.substring(0, type.indexOf(':'))));
        }
        answer.put(MULTIPART_STYLE, style(MULTIPART_STYLE));
        if (simple) {
            answer.put(IRI_STYLE, style(IRI_STYLE));
        }
        return answer;
    }

    private static InterfaceOperation.Style style(final String iri) {
        return new InterfaceOperation.Style() {
            public String getStyleIRI() {
                return iri;
            }
        };
    }

    private synchronized javax.xml.validation.Schema compiled() throws SAXException {
        if (compiled == null) {
            compiled = javax.xml.validation.SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new DOMSource(this, getDocumentURI()));
        }
        return compiled;
    }

    public RootComponent.ComponentType getComponentType() {
        return RootComponent.ComponentType.SCHEMA;
    }

    public Schema getRuntimeProvidable() {
        return SystemContext.getContext().getSystem().getSchema(getName());
    }
}
