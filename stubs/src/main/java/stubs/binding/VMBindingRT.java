/*
 * Stand-in for a binding plug-in's runtime: the runtime binding of the in-process (VM) binding.
 * A request goes to the partner engine's own endpoint of the addressed service; a response or
 * fault goes back to the endpoint that sent the request it relates to. What is delivered is a
 * copy built from the XML forms of the message and of its modules.
 */
package stubs.binding;

import java.util.Collections;
import java.util.Set;

import org.apache.xerces.dom.DocumentImpl;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.binding.rt.BindingRT;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.engine.rt.ServiceReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.ApplicationFault;
import org.mibetix.specification.eoa.component.intrface.rt.BusinessFault;
import org.mibetix.specification.eoa.component.intrface.rt.FaultContext;
import org.mibetix.specification.eoa.component.intrface.rt.MessageContext;
import org.mibetix.specification.eoa.component.intrface.rt.MessageModule;
import org.mibetix.specification.eoa.component.intrface.rt.SystemFault;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.binding.BindingException;
import org.mibetix.specification.eoa.ext.feature.ws.addressing.WSAMessageModule;
import org.mibetix.specification.eoa.ext.management.ManagementException;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.management.RegistryContextFactory;
import stubs.transport.VMTransportProtocolRT;

public class VMBindingRT extends BindingRT implements VMTransportProtocolRT {

    public VMBindingRT(VMBindingFactory factory, RootComponent.ComponentName name) {
        super(factory, new VMProvider(), name, VMBindingFactory.PROTOCOL_TYPE, null, null);
    }

    public void sendAction(EndpointReference endpointReference, ActionContext actionContext) throws SystemFault {
        VMBindingFactory factory = (VMBindingFactory)getExtensionFactory();
        ApplicationRT application = endpointReference.getRootComponent().getApplication();
        WSAMessageModule wsa = actionContext.getMessageModule(WSAMessageModule.class);
        EndpointReference target;
        if (actionContext.getRelatesTo() == null) {
            ServiceReference service = endpointReference.getParent();
            try {
                target = service.getParent().getReferencedComponent().getRuntimeProvider()
                    .getServiceReference(service.getReferencedComponentName())
                    .getEndpointReference(endpointReference.getEndpointName());
                wsa.setTo(endpointReference.getEndpoint().getAddress());
                if (wsa.getReplyTo() == null) {
                    wsa.setReplyTo(new org.mibetix.specification.wsa.EndpointReference(VMBindingFactory.PROTOCOL_TYPE
                        + ":" + EndpointReference.generateReplyToAddressPath(endpointReference)));
                }
            } catch (Exception e) {
                throw new SystemFault(application, "Endpoint " + endpointReference.getEndpoint().getAddress()
                    + " is unreachable.", e);
            }
            if (endpointReference.getEndpointActionReference(actionContext.getAction()).getParent().getEndpointOperation()
                    .getInterfaceOperation().getMessageExchangePattern() != InterfaceOperation.MEP.IN_ONLY) {
                factory.expectResponse(actionContext.getMessageID(), endpointReference, wsa.getReplyTo());
            }
        } else {
            VMBindingFactory.Requester requester = factory.takeRequester(actionContext.getRelatesTo());
            if (requester == null) {
                throw new SystemFault(application, "No request " + actionContext.getRelatesTo()
                    + " waits for action " + actionContext.getAction() + ".");
            }
            target = requester.endpointReference;
            wsa.setTo(requester.replyTo.getAddress());
        }
        target.receiveAction(copy(actionContext, target.getRootComponent().getApplication()));
    }

    /**
     * A copy of the action whose message content and modules are rebuilt from their XML forms.
     */
    private static ActionContext copy(ActionContext actionContext, ApplicationRT application) {
        Message message = actionContext.getMessage();
        Message copy = null;
        if (message != null) {
            copy = message.cloneDefinition();
            if (message.getContent() != null) {
                copy.setContent(copy.importContent(message.getContent()));
            }
        }
        Document document = copy != null ? copy : new DocumentImpl();
        ActionContext.MessageModules modules = new ActionContext.MessageModules(WSAMessageModule.valueOf(
            actionContext.getMessageModule(WSAMessageModule.class).toElement(document)));
        for (MessageModule module : actionContext.getMessageModules().values()) {
            if (module instanceof WSAMessageModule) continue;
            Element element = module.toElement(document);
            if (element == null) continue;
            try {
                modules.putModule(MessageModule.valueOf(module.getType(), element));
            } catch (Exception e) {
                throw new IllegalStateException("Message module " + module.getType() + " cannot be copied. " + e, e);
            }
        }
        if (actionContext instanceof FaultContext) {
            ApplicationFault fault = ((FaultContext)actionContext).getFault();
            return new FaultContext(modules, fault instanceof SystemFault ? SystemFault.valueOf(application, copy)
                : new BusinessFault(fault.getFaultName(), copy));
        }
        return new MessageContext(modules, copy);
    }

    /**
     * Keeps the lifecycle state of the runtime binding.
     */
    static class VMProvider implements BindingRT.Provider {

        private VMBindingRT binding;
        private boolean initialized;
        private boolean suspended;

        public void spi_setConsumer(Extension extension) {
            binding = (VMBindingRT)extension;
        }

        public void spi_init(Set<ManagementContext> managementContexts) throws BindingException {
            try {
                RegistryContextFactory.register(managementContexts, binding);
            } catch (ManagementException me) {
                throw new BindingException(me);
            }
            initialized = true;
        }

        public void spi_destroy() {
            initialized = false;
        }

        public void spi_suspend() {
            suspended = true;
        }

        public void spi_resume() {
            suspended = false;
        }

        public boolean spi_isSuspended() {
            return suspended || !initialized;
        }

        /**
         * An endpoint of this binding is addressed with the vm scheme.
         */
        public void spi_validateEndpointReference(EndpointReference endpointReference) throws DeploymentException {
            String address = endpointReference.getEndpoint().getAddress();
            if (!address.startsWith(VMBindingFactory.PROTOCOL_TYPE + ":")) {
                throw new DeploymentException("Endpoint address '" + address + "' is not a "
                    + VMBindingFactory.PROTOCOL_TYPE + " address.");
            }
        }

        public Set<String> spi_getRequiredBindingFeatures() {
            return Collections.emptySet();
        }
    }
}
