/*
 * Stand-in for a binding plug-in's component model: the binding components of the in-process
 * (VM) binding, read from a WSDL 1.1 binding element.
 */
package stubs.binding;

import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.binding.BindingFault;
import org.mibetix.specification.eoa.component.binding.BindingFaultReference;
import org.mibetix.specification.eoa.component.binding.BindingMessageReference;
import org.mibetix.specification.eoa.component.binding.BindingOperation;
import org.mibetix.specification.eoa.component.binding.InterfaceReference;
import org.mibetix.specification.eoa.component.binding.UnderlyingProtocol;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.ext.feature.ws.transport.vm.VMTransportProtocol;

public class VMBinding extends Binding {

    public VMBinding(RootComponent.ComponentName name, InterfaceReference interfaceReference,
            Map<QName, Fault> faults, Map<QName, Operation> operations) {
        super(VMBindingFactory.BINDING_TYPE, name, new Protocol(), interfaceReference, null, faults, operations);
    }

    public static class Protocol extends UnderlyingProtocol implements VMTransportProtocol {
        public Protocol() {
            super(VMBindingFactory.PROTOCOL_TYPE);
        }

        /**
         * An in-process address names no host: vm: followed by the internal path.
         */
        public String createEndpointAddress(String hostname, String internalPath, String externalPath) {
            return VMBindingFactory.PROTOCOL_TYPE + ":" + internalPath;
        }
    }

    public static class Operation extends BindingOperation {
        public Operation(QName name, MessageReference input, MessageReference output,
                Map<QName, FaultReference> faultReferences) {
            super(name, input, output, faultReferences, null);
        }
    }

    public static class MessageReference extends BindingMessageReference {
        public MessageReference(InterfaceAction.Direction direction) {
            super(direction, null);
        }
    }

    public static class Fault extends BindingFault {
        public Fault(QName faultName) {
            super(faultName, null);
        }
    }

    public static class FaultReference extends BindingFaultReference {
        public FaultReference(QName faultName) {
            super(faultName, InterfaceAction.Direction.OUT, null);
        }
    }
}
