/*
 * Stand-in for an IDL plug-in's document: a WSDL 1.1 definitions element copied into a Xerces
 * DOM document of its own.
 */
package stubs.idl;

import java.util.HashSet;
import java.util.Set;

import org.apache.xerces.dom.DocumentImpl;
import org.mibetix.specification.eoa.ext.idl.IDLDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.xml.Dom;
import stubs.xml.ExtensionDocument;

public class WSDLDocument extends ExtensionDocument implements IDLDocument {

    private static final long serialVersionUID = 1L;

    WSDLDocument(WSDLFactory factory, IDLDocument.Provider provider) {
        super(factory, provider);
    }

    public String getTargetNamespace() {
        return getDocumentElement().getAttribute("targetNamespace");
    }

    /**
     * Declares a prefix for the namespace on the definitions element, unless one is declared
     * already, and returns the prefix.
     */
    public String addNamespace(String URI) {
        Element definitions = getDocumentElement();
        String prefix = definitions.lookupPrefix(URI);
        if (prefix == null) {
            int i = 0;
            while (definitions.hasAttributeNS(Dom.XMLNS, "ns" + i)) i++;
            prefix = "ns" + i;
            definitions.setAttributeNS(Dom.XMLNS, "xmlns:" + prefix, URI);
        }
        return prefix;
    }

    /**
     * The schemas of the types section, each as a document of its own.
     */
    public Set<Document> getGrammarDocuments() {
        Set<Document> answer = new HashSet<Document>();
        Element types = Dom.child(getDocumentElement(), WSDLFactory.WSDL_NS, "types");
        if (types != null) {
            for (Element schema : Dom.children(types, WSDLFactory.XSD_NS, "schema")) {
                Document document = new DocumentImpl();
                Dom.importAsDocumentElement(document, schema);
                answer.add(document);
            }
        }
        return answer;
    }
}
