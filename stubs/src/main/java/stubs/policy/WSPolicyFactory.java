/*
 * Stand-in for a policy plug-in: WS-Policy 1.5. It reads the policies attached to an element
 * (wsp:Policy children, and wsp:PolicyReference children naming policy components), the named
 * policies that IDL definitions declare as Policy components, and their runtime policies given as
 * providers.
 */
package stubs.policy;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.policy.Policy;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.policy.rt.PolicyDocument;
import org.mibetix.specification.eoa.component.policy.rt.PolicyExpression;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.ext.idl.IDLDocument;
import org.mibetix.specification.eoa.ext.policy.PolicyException;
import org.mibetix.specification.eoa.ext.policy.PolicyFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;

import stubs.xml.Dom;

public class WSPolicyFactory extends PolicyFactory implements ProviderReader<PolicyDocument> {

    public static final String NAMESPACE = WSPolicyExpression.NAMESPACE;

    public static interface Provider extends PolicyFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class WSPolicyProvider implements Provider {
        public String spi_getName() {
            return "WS-Policy";
        }
    }

    public String getExtensionType() {
        return NAMESPACE;
    }

    /**
     * A wsp:Policy element whose Name attribute, a prefixed name, names it.
     */
    public PolicyDocument readPolicy(EntityResolver resolver, Source source) throws PolicyException {
        Element policy = (Element)((DOMSource)source).getNode();
        if (!NAMESPACE.equals(policy.getNamespaceURI()) || !"Policy".equals(policy.getLocalName())) {
            throw new PolicyException("Expected a policy of namespace " + NAMESPACE + ", found element "
                + policy.getLocalName() + ".");
        }
        RootComponent.ComponentName name = Dom.name(policy, "Name");
        if (name == null) {
            throw new PolicyException("A runtime policy must be named by its Name attribute.");
        }
        WSPolicyDocument answer = new WSPolicyDocument(this, name, policy);
        answer.setDocumentURI(source.getSystemId());
        return answer;
    }

    public Set<PolicyDocument> readProviders(ComponentContext componentContext, DOMSource document)
            throws DeploymentException {
        Set<PolicyDocument> answer = new HashSet<PolicyDocument>();
        try {
            answer.add(readPolicy(null, document));
        } catch (PolicyException pe) {
            throw new DeploymentException(pe.getMessage());
        }
        return answer;
    }

    /**
     * The policies attached to the element, or null when it has none. A reference's URI is
     * normalized against the target namespace in scope of the element.
     */
    public ElementPolicy readElementPolicy(ComponentContext componentContext, DOMSource source)
            throws DeploymentException {
        Element element = (Element)source.getNode();
        Set<PolicyExpression> resolved = new HashSet<PolicyExpression>();
        Set<RootComponent.ComponentName> referenced = new HashSet<RootComponent.ComponentName>();
        for (Element policy : Dom.children(element, NAMESPACE, "Policy")) {
            resolved.add(WSPolicyExpression.read(policy));
        }
        for (Element reference : Dom.children(element, NAMESPACE, "PolicyReference")) {
            try {
                String location = normalizeLocation(targetNamespace(element), reference.getAttribute("URI"));
                FragmentIdentifier fid = FragmentIdentifier.valueOf(new URI(location).getFragment());
                referenced.add(new RootComponent.ComponentName(fid.getRootComponentNamespace(), fid.getPointerPart()));
            } catch (Exception e) {
                throw new DeploymentException("Policy reference '" + reference.getAttribute("URI") + "' is invalid. "
                    + e.getMessage());
            }
        }
        if (resolved.isEmpty() && referenced.isEmpty()) {
            return null;
        }
        return new ElementPolicy(componentContext, resolved, referenced);
    }

    private static String targetNamespace(Element element) {
        for (Node n = element; n instanceof Element; n = n.getParentNode()) {
            if (((Element)n).hasAttribute("targetNamespace")) {
                return ((Element)n).getAttribute("targetNamespace");
            }
        }
        return null;
    }

    /**
     * Each wsp:Policy of the definitions with a Name attribute declares a Policy component of the
     * target namespace.
     */
    public void readComponents(ComponentContext componentContext, IDLDocument idlDoc) {
        Element definitions = idlDoc.getDocumentElement();
        for (Element policy : Dom.children(definitions, NAMESPACE, "Policy")) {
            if (policy.hasAttribute("Name")) {
                componentContext.getDeployment().addComponent(new Policy(new RootComponent.ComponentName(
                    idlDoc.getTargetNamespace(), policy.getAttribute("Name"))));
            }
        }
    }
}
