/*
 * Tests that FragmentIdentifier parses and prints expressions of the form namespace#eoa.type(name)
 * and rejects expressions that lack a part.
 */
package org.mibetix.specification.eoa.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class FragmentIdentifierTest {

    @Test
    void valueOfAndToStringRoundTrip() {
        // urn:x#eoa.service(Foo) splits into namespace urn:x, type service and pointer Foo;
        // toString rebuilds the same string, which equals the one built from SERVICE and the
        // QName.
        FragmentIdentifier fid = FragmentIdentifier.valueOf("urn:x#eoa.service(Foo)");
        assertEquals("urn:x", fid.getRootComponentNamespace());
        assertEquals("service", fid.getComponentType());
        assertEquals("Foo", fid.getPointerPart());
        assertEquals("urn:x#eoa.service(Foo)", fid.toString());
        assertEquals(fid, FragmentIdentifier.valueOf(RootComponent.ComponentType.SERVICE,
            new QName("urn:x", "Foo")));
    }

    @Test
    void rejectsMalformedExpressions() {
        // Each lacks one part: the fragment, the eoa prefix, the namespace, or the parenthesized
        // pointer.
        for (String expression : new String[] { "urn:x", "urn:x#wsdl.service(Foo)",
                "#eoa.service(Foo)", "urn:x#eoa.service" }) {
            assertThrows(IllegalArgumentException.class, () -> FragmentIdentifier.valueOf(expression),
                expression);
        }
    }
}
