/*
 * Stand-in for a policy plug-in's assertion: an element of a WS-Policy expression that is neither
 * an operator nor a reference, on Xerces' DOM.
 */
package stubs.policy;

import javax.xml.namespace.QName;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.mibetix.specification.eoa.component.policy.rt.PolicyAssertion;
import org.mibetix.specification.eoa.component.policy.rt.PolicyExpression;
import org.w3c.dom.Element;

import stubs.xml.Dom;

public class WSPolicyAssertion extends ElementNSImpl implements PolicyAssertion {

    private static final long serialVersionUID = 1L;

    private boolean isSupported;

    WSPolicyAssertion(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
        super(ownerDocument, namespaceURI, qualifiedName);
    }

    public QName getType() {
        return new QName(getNamespaceURI(), getLocalName());
    }

    public void setIsSupported(boolean isSupported) {
        this.isSupported = isSupported;
    }

    public boolean isSupported() {
        return isSupported;
    }

    /**
     * The policy nested in the assertion, or null.
     */
    public PolicyExpression getNestedExpression() {
        Element nested = Dom.child(this, WSPolicyExpression.NAMESPACE, "Policy");
        return nested == null ? null : WSPolicyExpression.read(nested);
    }

    /**
     * wsp:Optional="true" makes the assertion one of two alternatives: with it, and without.
     */
    boolean isOptional() {
        String optional = getAttributeNS(WSPolicyExpression.NAMESPACE, "Optional");
        return "true".equals(optional) || "1".equals(optional);
    }
}
