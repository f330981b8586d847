/*
 * Stand-in for a message plug-in: creates the DOM messages of interface messages, as the default
 * message factory and for the message provider elements that name an interface message.
 */
package stubs.message;

import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.ext.message.MessageFactory;
import org.w3c.dom.Element;

import stubs.xml.Dom;

public class DOMMessageFactory extends MessageFactory {

    public static final String NAMESPACE = "urn:stubs:message:dom";

    public static interface Provider extends MessageFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class DOMProvider implements Provider {
        public String spi_getName() {
            return "DOM messages";
        }
    }

    public String getExtensionType() {
        return NAMESPACE;
    }

    public Message createDefaultMessage(InterfaceMessage interfaceMessage) {
        return new DOMMessage(this, interfaceMessage);
    }

    /**
     * Each provider element names an interface message of the deployment.
     */
    public Set<Message> readProviders(ComponentContext componentContext, DOMSource document)
            throws DeploymentException {
        Element element = (Element)document.getNode();
        RootComponent.ComponentName name = Dom.name(element, "name");
        InterfaceMessage interfaceMessage = name == null ? null : (InterfaceMessage)componentContext.getDeployment()
            .getComponent(RootComponent.ComponentType.MESSAGE, name);
        if (interfaceMessage == null) {
            throw new DeploymentException("Message provider definition names no message of deployment "
                + componentContext.getDeployment().getRef() + ".");
        }
        Set<Message> answer = new HashSet<Message>();
        answer.add(new DOMMessage(this, interfaceMessage));
        return answer;
    }
}
