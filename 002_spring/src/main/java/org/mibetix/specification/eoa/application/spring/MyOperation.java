package org.mibetix.specification.eoa.application.spring;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointOperationReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.engine.rt.ServiceReference;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.FaultContext;
import org.mibetix.specification.eoa.component.intrface.rt.MessageContext;
import org.mibetix.specification.eoa.component.intrface.rt.SystemFault;
import org.mibetix.specification.eoa.system.SystemContext;

/*
 * A message exchange for an operation of one of my roles. Only the names
 * needed to look up the endpoint operation reference are externalized.
 */
public class MyOperation implements MessageExchange, Externalizable {


    /**
     * Externalizable controls the stream format itself, so readExternal must read fields in
     * exactly the order writeExternal writes them.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Built lazily by getID and never serialized, so it is rebuilt after readExternal.
     */
    private String     id;
    private String     relatesTo;
    /**
     * Derived from eor and not serialized; both the constructor and readExternal recompute it.
     */
    private Interface  intrface;
    private EndpointOperationReference eor;

    /**
     * Public no-arg constructor required by Externalizable; eor, relatesTo and intrface stay null
     * until readExternal fills them.
     */
    public MyOperation() {}

    public MyOperation(EndpointOperationReference eor, String relatesTo) {
        if (eor == null)
            throw new IllegalArgumentException("eor null");
        
        // relatesTo is passed to every action and fault this operation creates, so an empty value
        // is rejected here rather than at send time.
        if (relatesTo == null || relatesTo.equals(""))
            throw new IllegalArgumentException("relatesTo null or empty string");
        
        this.eor = eor;
        this.relatesTo = relatesTo;
        
        // The interface is the parent of the interface operation; it is used for metadata lookup
        // and to name the interface in error messages.
        intrface = eor                        // EndpointOperationReference
            .getEndpointOperation()           // EndpointOperation
            .getInterfaceOperation()          // InterfaceOperation
            .getParent();                    // Interface
    }


    /**
     * @return the name of the operation
     */
    public QName getName() {
        return eor.getEndpointOperationName();
    }
    
    
    /**
     * @return the meta-data definition of the operation
     */
    public InterfaceOperation getMetaData() {
        // Looked up by name on every call rather than cached.
        return intrface.getOperation(eor.getEndpointOperationName());
    }

    
    /**
     * @return the role for which this operation performs actions
     */
    public MyRole getMyRole() {
        // eor              EndpointOperationReference
        //      .getParent() EndpointReference
        //      .getParent() ServiceReference
        return (MyRole)eor.getParent().getParent();
    }
    


        
    /**
     * Creates an instance of an unsent response action.
     * 
     * @param action
     * @return a response that has not yet been sent
     */
    public ActionContext createAction(String action) {
        // Throws IllegalArgumentException if the action is undefined on the endpoint or is a
        // request (direction 'in') action.
        return getResponseActionReference(action)
            .createAction(relatesTo);
    }


    /**
     * Creates an instance of the unsent response action of this operation.
     * 
     * @return a response that has not yet been sent
     */
    public MessageContext createResponseAction() {
        EndpointActionReference.ResponseActionReference responseAction =
            eor.getResponseAction();
        
        // An operation with no response action cannot create one; callers get
        // IllegalArgumentException instead of null.
        if (responseAction == null)
            throw new IllegalArgumentException("Response action for operation " +
           eor.getEndpointOperationName() + " is undefined.");
        
        return (MessageContext)responseAction.createAction(relatesTo);
    }

    

    /**
     * Creates an instance of an unsent fault action for the referenced fault.
     * 
     * @param faultName denotes the fault. Must be defined for the operation.
     * @return a response that has not yet been sent
     */
    public FaultContext createFaultAction(QName faultName) {
        EndpointActionReference.ResponseActionReference faultAction =
            eor.getFaultAction(faultName);
        
        // Only faults declared on this operation are accepted; an unknown fault name throws rather
        // than returning null.
        if (faultAction == null)
            throw new IllegalArgumentException("Fault ref " + faultName +
            " is undefined on operation " + eor.getEndpointOperationName() +
            ".");
        
        return (FaultContext)faultAction.createAction(relatesTo);
    }
    

    /**
     * @return a fault that has yet to be sent.
     */
    public FaultContext createSystemFaultAction(String faultReason) {
        // System faults are created by the endpoint reference and tied to the request through
        // relatesTo.
        return eor.getParent().createSystemFaultAction(relatesTo, faultReason);
    }

    /**
     * @return a fault that has yet to be sent.
     */
    public FaultContext createSystemFaultAction(QName faultCode,
    String faultReason) {
        return eor.getParent().createSystemFaultAction(relatesTo, faultCode,
        faultReason);
    }
    
    /**
     * @return a fault that has yet to be sent.
     */
    public FaultContext createSystemFaultAction(String faultReason, 
    Throwable cause) {
        return eor.getParent().createSystemFaultAction(relatesTo, faultReason,
        cause);
    }

    /**
     * @return a fault that has yet to be sent.
     */
    public FaultContext createSystemFaultAction(Throwable cause) {
        return eor.getParent().createSystemFaultAction(relatesTo, cause);
    }
    
    /**
     * @return a fault that has yet to be sent.
     */
    public FaultContext createSystemFaultAction(SystemFault systemFault) {
        return eor.getParent().createSystemFaultAction(relatesTo, systemFault
        );
    }
    
    /**
     * Transmits the action.
     * 
     * @param responseAction
     */
    public void sendResponse(ActionContext responseAction) throws SystemFault {
        // eor                  EndpointOperationReference
        //  .getParent()        EndpointReference
        //  .sendAction()
        eor.getParent().sendAction(responseAction);
    }

    
    /**
     * @return An identifier for the supplied parameters
     * @param myRole The role for which actions will be created.
     * @param operation The QName of the operation on the service.
     */
    public static final String toID(MyRole myRole, QName operation) {
        if (myRole == null)
            throw new IllegalArgumentException("myRole null");
        
        if (operation == null)
            throw new IllegalArgumentException("operation null");
        
        // Casts below require every MyRole to be a ServiceReference; the partner is the component
        // referenced by the service reference's parent.
        QName partner = 
            ((ServiceReference)myRole)
                .getParent()
                .getReferencedComponentName();
        
        String role = ((ServiceReference)myRole).getRoleName();
        
        // the request action is taken from the first endpoint
        String action = null;
        Iterator<EndpointReference> itr = ((ServiceReference)myRole).getEndpointReferences();
        if (itr.hasNext()) {
            EndpointOperationReference eor = itr.next().getOperationReference(operation);
            if (eor == null)
                throw new IllegalArgumentException("Operation " + operation + 
                " is undefined on service " + ((ServiceReference)myRole).getReferencedComponentName() + ".");
            action = eor.getRequestAction().getAction();
        }
        
        if (action == null)
            throw new IllegalStateException("Service " + 
            ((ServiceReference)myRole).getReferencedComponentName() + 
            " defines no endpoints.");
        
        // Same format as getID, so the two can be compared. E.g. partner {urn:a}Shop, role buyer,
        // action urn:a/Order gives "{urn:a}Shop%buyer%urn:a/Order".
        return partner + "%" + role + "%" + action;
    }
    

    
    
    public String getAction() {
        return eor              // EndpointOperationReference
            .getRequestAction() // EndpointActionReference.RequestActionReference
            .getAction();       // String
    }
    
    public String getID() {
        // Built on first use from partner, role and request action, in the same "%"-separated form
        // as toID.
        if (id == null)
            id = getPartner() + "%" + getRole() + "%" + getAction();
        
        return id;
    }
    
    
    public QName getPartner() {
        // eor                  EndpointOperationReference
        //  .getParent()        EndpointReference
        //  .getParent()        ServiceReference
        //  .getParent()
        //  .getReferencedComponentName()
        return eor
            .getParent()
            .getParent()
            .getParent()
            .getReferencedComponentName();
    }
    

    
    public String getRole() {
        // eor                  EndpointOperationReference
        //  .getParent()        EndpointReference
        //  .getParent()        ServiceReference
        //  .getRoleName()
        return eor.getParent().getParent().getRoleName();
    }
    
    
    /**
     * Looks up the metadata corresponding to the supplied action and ensures
     * that it is defined as a response action.
     * 
     * @param action Name of defined action to look for.
     * @return the response action reference for the action
     */
    private EndpointActionReference.ResponseActionReference getResponseActionReference(String action) {
        // eor                  EndpointOperationReference
        // .getParent()         EndpointReference
        // .getEndpointActionReference(action)
        EndpointActionReference ear =
            eor.getParent().getEndpointActionReference(action);
        
        if (ear == null)
            throw new IllegalArgumentException("Action '" + action + 
            "' is undefined on interface " + intrface.getName() + ".");
        
        // Request actions are direction 'in'; only response actions (direction 'out') may be
        // created from this operation.
        if (!(ear instanceof EndpointActionReference.ResponseActionReference))
            throw new IllegalArgumentException("Action '" + action + 
            "' defined on interface " + intrface.getName() + " maps to action " +
            "with direction 'in'. Expected direction 'out'");
        
        return (EndpointActionReference.ResponseActionReference)ear;
    }
    
    
    /**
     * Writes only the names needed to look the operation up again: relatesTo, engine, service,
     * endpoint, operation. id and intrface are derived and not written.
     */
    public void writeExternal(ObjectOutput out)
    throws IOException {
        Externalizer.writeString(out, relatesTo);
        
        // eor                  EndpointOperationReference  
        // .getRootComponent()  Engine
        // .getName()           Engine name
        Externalizer.writeQName(out, eor
            .getRootComponent()
            .getName());
        
        // eor                  EndpointOperationReference
        // .getParent()         EndpointReference
        // .getParent()         ServiceReference
        // .getReferencedComponentName()
        Externalizer.writeQName(out, eor
            .getParent()
            .getParent()
            .getReferencedComponentName());
        
        // eor                  EndpointOperationReference
        // .getParent()         EndpointReference
        // .getEndpointName()
        Externalizer.writeString(out, eor
            .getParent()
            .getEndpointName());
        
        // eor                  EndpointOperationReference
        // .getEndpointOperationName()
        Externalizer.writeQName(out, eor.getEndpointOperationName());
    }

    
    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
        // Read order must match the write order in writeExternal.
        this.relatesTo = Externalizer.readString(in);
        
        QName engineName = Externalizer.readQName(in);
        QName serviceName = Externalizer.readQName(in);
        String endpointName = Externalizer.readString(in);
        QName operationName = Externalizer.readQName(in);
        
        // Names are resolved against the engines of the current SystemContext, so an instance can
        // only be read where the same engine, service, endpoint and operation are deployed;
        // otherwise IOException.
        Engine engine = SystemContext.getContext().getSystem().getEngine(engineName);
        if (engine == null)
            throw new IOException("Error unmarshalling MyOperation. Engine " +
            engineName + " is undefined.");
        
        ServiceReference sr = engine.getRuntimeProvider()
            .getServiceReference(serviceName);
        
        if (sr == null)
            throw new IOException("Error unmarshalling MyOperation." +
            " ServiceReference " + serviceName + " is undefined on runtime " +
            "Engine " + engineName + ".");
        
        EndpointReference er = sr.getEndpointReference(endpointName);
        
        if (er == null)
            throw new IOException("Error unmarshalling MyOperation." +
            " EndpointReference '" + endpointName +" is undefined on " +
            "ServiceReference " + serviceName + " defined on runtime Engine " +
            engineName + ".");
        
        // eor is re-resolved rather than deserialized, so the instance points at the live runtime
        // objects.
        eor = er.getOperationReference(operationName);
        if (eor == null)
            throw new IOException("Error unmarshalling MyOperation." +
            " EndpointOperationReference " + operationName + " is undefined on " +
            "EndpointReference '" + endpointName +" is defined on " +
            "ServiceReference " + serviceName + " defined on runtime Engine " +
            engineName + ".");

        intrface = eor                        // EndpointOperationReference
            .getEndpointOperation()           // EndpointOperation
            .getInterfaceOperation()          // InterfaceOperation
            .getParent();       
    }

    
    /**
     * Each string is preceded by a marker byte so null survives the round trip; a QName is written
     * as namespace URI then local part.
     */
    private static class Externalizer {
        
        // marker bytes written ahead of each string value
        private static final byte NULL = 0;
        private static final byte STRING = 1;
        
        public static final void writeQName(ObjectOutput out, QName qName) 
        throws IOException {
            writeString(out, qName.getNamespaceURI());
            writeString(out, qName.getLocalPart());
        }
        
        
        public static final QName readQName(ObjectInput in) 
        throws IOException, ClassNotFoundException {
            String namespaceURI = readString(in);
            String localPart = readString(in);
            // A null local part makes the QName constructor throw IllegalArgumentException; a null
            // namespace URI is accepted.
            return new QName(namespaceURI, localPart);
        }
        
        public static final void writeString(ObjectOutput out, String string) 
        throws IOException {
            if (string == null) {
                out.writeByte(NULL);
            } else {
                out.writeByte(STRING);
                // Written with writeObject, so readString must read it back with readObject.
                out.writeObject(string);
            }
        }
        
        public static final String readString(ObjectInput in) 
        throws IOException, ClassNotFoundException {
            byte b = in.readByte();
            // Any marker other than NULL is treated as a string.
            if (b == NULL) {
                return null;
            } else {
                return (String)in.readObject();
            }
        }
        
    }
    
    
}
