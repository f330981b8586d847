/*
 * Stand-in for a binding plug-in's runtime: the runtime binding of the in-process (VM) binding.
 */
package stubs.binding;

import java.util.Collections;
import java.util.Set;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.binding.rt.BindingRT;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.system.ManagementContext;

public class VMBindingRT extends BindingRT {

    public VMBindingRT(VMBindingFactory factory, RootComponent.ComponentName name) {
        super(factory, new VMProvider(), name, VMBindingFactory.PROTOCOL_TYPE, null, null);
    }

    /**
     * Actions are delivered by the runtime stand-ins; this binding only deploys.
     */
    public void sendAction(EndpointReference endpointReference, ActionContext actionContext) {
        throw new UnsupportedOperationException("Binding " + getName() + " delivers no actions.");
    }

    /**
     * Keeps the lifecycle state of the runtime binding.
     */
    static class VMProvider implements BindingRT.Provider {

        private boolean initialized;
        private boolean suspended;

        public void spi_setConsumer(Extension extension) {
        }

        public void spi_init(Set<ManagementContext> managementContexts) {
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
