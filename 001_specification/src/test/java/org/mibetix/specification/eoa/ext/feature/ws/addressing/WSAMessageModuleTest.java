/*
 * Checks that a WSAMessageModule survives a round trip through its XML element form, and that
 * WSAMessageModule.valueOf rejects elements it cannot read. The first test fills every addressing
 * header, plus a reply-to reference carrying one namespaced reference parameter, writes the module
 * with toElement and reads it back with valueOf. The second test passes an element in a foreign
 * namespace, then an empty element in the module's own namespace that carries no action.
 */
package org.mibetix.specification.eoa.ext.feature.ws.addressing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.mibetix.specification.wsa.EndpointReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WSAMessageModuleTest {

    private static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    @Test
    void toElementThenValueOfKeepsAddressing() throws Exception {
        Document document = newDocument();
        Element parameter = document.createElementNS("urn:test", "t:session");
        parameter.setTextContent("42");

        WSAMessageModule module = new WSAMessageModule("urn:test:action", "urn:uuid:1");
        module.setNamespace("urn:test");
        module.setTo("vm://service/endpoint");
        module.setRelatesTo("urn:uuid:0");
        module.setReplyTo(new EndpointReference("vm://partner/endpoint", Set.of(parameter)));

        // toElement writes into a second document, not the one that owns the reference parameter,
        // so the round trip also covers a parameter that comes from another document.
        WSAMessageModule copy = WSAMessageModule.valueOf(module.toElement(newDocument()));
        assertEquals("urn:test:action", copy.getAction());
        assertEquals("urn:uuid:1", copy.getMessageID());
        assertEquals("urn:test", copy.getNamespace());
        assertEquals("vm://service/endpoint", copy.getTo());
        assertEquals("urn:uuid:0", copy.getRelatesTo());
        assertEquals("vm://partner/endpoint", copy.getReplyTo().getAddress());
        // Only one reference parameter was given, so the first element from the iterator is that
        // parameter. Its namespace URI and its text "42" must both come through the copy.
        Element copied = copy.getReplyTo().getReferenceParameters().iterator().next();
        assertEquals("urn:test", copied.getNamespaceURI());
        assertEquals("42", copied.getTextContent());
    }

    @Test
    void rejectsForeignWrapperAndMissingAction() throws Exception {
        Document document = newDocument();
        assertThrows(IllegalArgumentException.class,
            () -> WSAMessageModule.valueOf(document.createElementNS("urn:other", "module")));
        // The wrapper carries the right namespace and prefix but has no children, so the failure
        // here comes from its missing content, not from its name.
        assertThrows(IllegalArgumentException.class,
            () -> WSAMessageModule.valueOf(document.createElementNS(WSAMessageModule.TYPE, "wsa:module")));
    }
}
