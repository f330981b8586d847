/*
 * Stand-in for a policy plug-in's runtime policy: a named WS-Policy expression, the runtime
 * provider of a Policy component.
 */
package stubs.policy;

import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.policy.Policy;
import org.mibetix.specification.eoa.component.policy.rt.PolicyDocument;
import org.mibetix.specification.eoa.component.policy.rt.PolicyExpression;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.system.SystemContext;
import org.w3c.dom.Element;

import stubs.xml.Dom;
import stubs.xml.ProviderDocument;

public class WSPolicyDocument extends ProviderDocument implements PolicyDocument {

    private static final long serialVersionUID = 1L;

    private transient PolicyExpression expression;

    WSPolicyDocument(WSPolicyFactory factory, RootComponent.ComponentName name, Element policy) {
        super(factory, new PolicyDocument.Provider() {
            public void spi_setConsumer(Extension extension) {
            }
        }, name, "policyRT");
        Dom.importAsDocumentElement(this, policy);
    }

    public synchronized PolicyExpression getPolicyExpression() {
        if (expression == null) {
            expression = WSPolicyExpression.read(getDocumentElement());
        }
        return expression;
    }

    public RootComponent.ComponentType getComponentType() {
        return RootComponent.ComponentType.POLICY;
    }

    public Policy getRuntimeProvidable() {
        return SystemContext.getContext().getSystem().getPolicy(getName());
    }
}
