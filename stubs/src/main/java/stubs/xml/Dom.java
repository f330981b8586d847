/*
 * Stand-in helper shared by the stand-in plug-ins: DOM chores of reading definitions out of a
 * deployment descriptor.
 */
package stubs.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.RootComponent;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Dom {

    public static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private Dom() {
    }

    /**
     * Copies the element into the document as its document element, with the namespace
     * declarations in scope where it came from, so that prefixed names in its attributes still
     * resolve.
     */
    public static Element importAsDocumentElement(Document document, Element element) {
        Element copy = (Element)document.importNode(element, true);
        for (Node n = element.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr)attributes.item(i);
                if (XMLNS.equals(attr.getNamespaceURI()) && !copy.hasAttributeNS(XMLNS, attr.getLocalName())) {
                    copy.setAttributeNS(XMLNS, attr.getName(), attr.getValue());
                }
            }
        }
        document.appendChild(copy);
        return copy;
    }

    /**
     * The direct child elements with the namespace and local name, in document order.
     */
    public static List<Element> children(Element parent, String namespaceURI, String localName) {
        List<Element> answer = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && namespaceURI.equals(n.getNamespaceURI())
                    && localName.equals(n.getLocalName())) {
                answer.add((Element)n);
            }
        }
        return answer;
    }

    /**
     * The first direct child element with the namespace and local name, or null.
     */
    public static Element child(Element parent, String namespaceURI, String localName) {
        List<Element> children = children(parent, namespaceURI, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The first direct child element in the namespace, whatever its local name, or null.
     */
    public static Element childInNamespace(Element parent, String namespaceURI) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && namespaceURI.equals(n.getNamespaceURI())) {
                return (Element)n;
            }
        }
        return null;
    }

    /**
     * The attribute value, or null when the attribute is absent.
     */
    public static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * The prefixed name held by the attribute, resolved against the element, or null when the
     * attribute is absent.
     */
    public static RootComponent.ComponentName name(Element element, String attribute) {
        String value = attribute(element, attribute);
        return value == null ? null : RootComponent.ComponentName.valueOf(element, value);
    }

    /**
     * A name in the target namespace.
     */
    public static QName qname(String targetNamespace, String localName) {
        return new RootComponent.ComponentName(targetNamespace, localName);
    }
}
