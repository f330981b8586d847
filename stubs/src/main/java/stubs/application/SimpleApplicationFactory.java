/*
 * Stand-in for an application plug-in: reads application provider elements, each naming its
 * application, the policies of its roles and the partner applications it references, into runtime
 * applications.
 */
package stubs.application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.rt.AbstractApplicationReference;
import org.mibetix.specification.eoa.component.application.rt.AbstractApplicationRT;
import org.mibetix.specification.eoa.component.application.rt.AbstractRoleReference;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.application.rt.ApplicationReference;
import org.mibetix.specification.eoa.component.application.rt.RoleReference;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.ext.application.ApplicationFactory;
import org.mibetix.specification.eoa.ext.policy.PolicyFactory;
import org.mibetix.specification.eoa.system.SystemContext;
import org.w3c.dom.Element;

import stubs.policy.WSPolicyExpression;
import stubs.xml.Dom;

public class SimpleApplicationFactory extends ApplicationFactory {

    public static final String NAMESPACE = "urn:stubs:application";

    public static interface Provider extends ApplicationFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class SimpleProvider implements Provider {
        public String spi_getName() {
            return "applications";
        }
    }

    public String getExtensionType() {
        return NAMESPACE;
    }

    public Set<ApplicationRT> readProviders(ComponentContext componentContext, DOMSource document)
            throws DeploymentException {
        Element element = (Element)document.getNode();
        RootComponent.ComponentName name = Dom.name(element, "name");
        if (name == null) {
            throw new DeploymentException("Application provider definition must name its application.");
        }
        Map<String, RoleReference> roles = new HashMap<String, RoleReference>();
        for (Element role : Dom.children(element, NAMESPACE, "role")) {
            ElementPolicy policy = null;
            if (Dom.childInNamespace(role, WSPolicyExpression.NAMESPACE) != null) {
                PolicyFactory factory = SystemContext.getContext().getSystem().getPolicyFactory(WSPolicyExpression.NAMESPACE);
                if (factory == null) {
                    throw new DeploymentException("PolicyFactory '" + WSPolicyExpression.NAMESPACE + "' is undefined.");
                }
                policy = factory.readElementPolicy(componentContext, new DOMSource(role));
            }
            roles.put(role.getAttribute("name"), new SimpleRoleReference(role.getAttribute("name"), policy));
        }
        Map<QName, ApplicationReference> references = new HashMap<QName, ApplicationReference>();
        for (Element partner : Dom.children(element, NAMESPACE, "partner")) {
            RootComponent.ComponentName partnerName = Dom.name(partner, "application");
            references.put(partnerName, new SimpleApplicationReference(partnerName,
                new HashMap<String, RoleReference>(), false));
        }
        Set<ApplicationRT> answer = new HashSet<ApplicationRT>();
        answer.add(new SimpleApplicationRT(this, name, references, roles));
        return answer;
    }

    /**
     * A runtime application with references to itself, whose role references carry the policies of
     * the roles, and to its partner applications.
     */
    public static class SimpleApplicationRT extends AbstractApplicationRT {

        private final Map<String, RoleReference> roles;

        SimpleApplicationRT(SimpleApplicationFactory factory, RootComponent.ComponentName name,
                Map<QName, ApplicationReference> references, Map<String, RoleReference> roles) {
            super(factory, new ApplicationRT.Provider() {
                public void spi_setConsumer(Extension extension) {
                }
            }, name, references);
            this.roles = roles;
        }

        protected AbstractApplicationReference createMyApplicationReference() {
            return new SimpleApplicationReference(componentName, roles, true);
        }
    }

    /**
     * A reference to an application, whose role references are implied by its roles.
     */
    public static class SimpleApplicationReference extends AbstractApplicationReference {

        SimpleApplicationReference(RootComponent.ComponentName applicationName, Map<String, RoleReference> roles,
                boolean isMyApplication) {
            super(applicationName, roles, isMyApplication);
        }

        protected AbstractRoleReference createRoleReference(String roleName) {
            return new SimpleRoleReference(roleName, null);
        }
    }

    public static class SimpleRoleReference extends AbstractRoleReference {

        SimpleRoleReference(String roleName, ElementPolicy elementPolicy) {
            super(roleName, elementPolicy);
        }
    }
}
