/*
 * Stand-in for a binding plug-in: the in-process (VM) binding. It reads VM bindings out of WSDL
 * 1.1 binding elements, reads binding providers, and creates the default runtime binding of a
 * VM binding that has none.
 */
package stubs.binding;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.binding.InterfaceReference;
import org.mibetix.specification.eoa.component.binding.rt.BindingRT;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.ext.binding.BindingFactory;
import org.mibetix.specification.eoa.ext.idl.IDLFactory;
import org.w3c.dom.Element;

import stubs.idl.WSDLFactory;
import stubs.xml.Dom;

public class VMBindingFactory extends BindingFactory implements IDLFactory.BindingDefinitionReader {

    /**
     * The binding type, the namespace of its WSDL extensibility elements and of its provider
     * elements.
     */
    public static final String BINDING_TYPE = "urn:stubs:binding:vm";
    public static final String PROTOCOL_TYPE = "vm";

    public static interface Provider extends BindingFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class VMProvider implements Provider {
        public String spi_getName() {
            return "in-process binding";
        }
    }

    /**
     * The endpoints that sent requests not answered yet, by message id.
     */
    private final Map<String, Requester> requesters = new ConcurrentHashMap<String, Requester>();

    static class Requester {
        final EndpointReference endpointReference;
        final org.mibetix.specification.wsa.EndpointReference replyTo;

        Requester(EndpointReference endpointReference, org.mibetix.specification.wsa.EndpointReference replyTo) {
            this.endpointReference = endpointReference;
            this.replyTo = replyTo;
        }
    }

    void expectResponse(String messageID, EndpointReference endpointReference,
            org.mibetix.specification.wsa.EndpointReference replyTo) {
        requesters.put(messageID, new Requester(endpointReference, replyTo));
    }

    Requester takeRequester(String messageID) {
        return requesters.remove(messageID);
    }

    public String getExtensionType() {
        return BINDING_TYPE;
    }

    public String getBindingType() {
        return BINDING_TYPE;
    }

    public BindingRT createDefaultBinding(ComponentContext componentContext, Binding binding) {
        return new VMBindingRT(this, binding.getName());
    }

    /**
     * Each provider element names the binding it provides the runtime of.
     */
    public Set<BindingRT> readProviders(ComponentContext componentContext, DOMSource document)
            throws DeploymentException {
        Element element = (Element)document.getNode();
        RootComponent.ComponentName name = Dom.name(element, "name");
        if (name == null) {
            throw new DeploymentException("Binding provider definition must name its binding.");
        }
        Set<BindingRT> answer = new HashSet<BindingRT>();
        answer.add(new VMBindingRT(this, name));
        return answer;
    }

    public void readBinding(ComponentContext componentContext, String bindingLocation, Element bindingElement,
            BindingStyle bindingStyle) throws DeploymentException {
        String tns = bindingElement.getOwnerDocument().getDocumentElement().getAttribute("targetNamespace");
        RootComponent.ComponentName interfaceName = Dom.name(bindingElement, "type");
        Map<QName, VMBinding.Fault> faults = new HashMap<QName, VMBinding.Fault>();
        Map<QName, VMBinding.Operation> operations = new HashMap<QName, VMBinding.Operation>();

        for (Element operation : Dom.children(bindingElement, WSDLFactory.WSDL_NS, "operation")) {
            Map<QName, VMBinding.FaultReference> faultReferences = new HashMap<QName, VMBinding.FaultReference>();
            for (Element fault : Dom.children(operation, WSDLFactory.WSDL_NS, "fault")) {
                QName faultName = Dom.qname(tns, fault.getAttribute("name"));
                faults.put(faultName, new VMBinding.Fault(faultName));
                faultReferences.put(faultName, new VMBinding.FaultReference(faultName));
            }
            QName name = Dom.qname(tns, operation.getAttribute("name"));
            operations.put(name, new VMBinding.Operation(name,
                new VMBinding.MessageReference(InterfaceAction.Direction.IN),
                Dom.child(operation, WSDLFactory.WSDL_NS, "output") == null ? null
                    : new VMBinding.MessageReference(InterfaceAction.Direction.OUT),
                faultReferences));
        }

        componentContext.getDeployment().addComponent(new VMBinding(
            new RootComponent.ComponentName(tns, bindingElement.getAttribute("name")),
            interfaceName == null ? null : new InterfaceReference(interfaceName), faults, operations));
    }
}
