/*
 * Runtime model of one service referenced by an engine reference, holding its endpoint references
 * keyed by endpoint name. The constructor adopts the given endpoint references and makes itself
 * their parent. The parent engine reference must then be set through setParent, since
 * establishReference, validate, getRootComponent and getFragmentIdentifier all dereference it.
 * establishReference finds the Actor for the service name on the referenced engine and takes its
 * service and role name. It then adds endpoint, operation and action references the service
 * declares but the map lacks, establishes each endpoint reference, and reorders the map into an
 * unmodifiable one.
 */
package org.mibetix.specification.eoa.component.engine.rt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.rt.ApplicationReference;
import org.mibetix.specification.eoa.component.application.rt.RoleReference;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.binding.UnderlyingProtocol;
import org.mibetix.specification.eoa.component.engine.Actor;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.policy.rt.ServicePolicy;
import org.mibetix.specification.eoa.component.rt.NestedComponentRT;
import org.mibetix.specification.eoa.component.service.Endpoint;
import org.mibetix.specification.eoa.component.service.EndpointAction;
import org.mibetix.specification.eoa.component.service.EndpointOperation;
import org.mibetix.specification.eoa.component.service.Service;
import org.mibetix.specification.eoa.ext.feature.ws.transport.vm.VMTransportProtocol;
import org.mibetix.specification.eoa.ext.policy.PolicyException;

/**
 * 
 * Runtime representation of a Service Reference. 
 */
public class ServiceReference implements NestedComponentRT<EngineRT, EngineReference>, ComponentReference<Service> {
    
    /**
     * Built on first call to getFragmentIdentifier and reused afterwards.
     */
    private FragmentIdentifier fragmentIdentifier;  
    private EngineReference parent;
    private RootComponent.ComponentName serviceName;
    /**
     * Null until establishReference resolves it; once set, later establishReference calls return
     * at once.
     */
    private Service service;
    /**
     * validate requires a true value here to be matched by a parent engine reference flagged with
     * isMyEngine.
     */
    private boolean isMyService;
    private ElementPolicy elementPolicy;
    /**
     * Set only by deriveEffectivePolicy, and only when an element policy exists; otherwise stays
     * null.
     */
    private ServicePolicy effectivePolicy;    
    /**
     * Holds the caller's LinkedHashMap itself until orderEndpointsByPreference replaces it with an
     * unmodifiable ordered copy.
     */
    private Map<String, EndpointReference> endpointReferences;
    /**
     * Copied from the Actor in establishReference; null before that, which makes
     * getConsumerRoleName fail and leaves validate's role lookup without a name.
     */
    private String roleName;
    /**
     * Cached result of getConsumerRoleName.
     */
    private String consumerRoleName;

    /**
     * The element policy may be null; a null name or map is rejected. The map is stored, not
     * copied, so references added by generateImpliedStructure also appear in the caller's map.
     */
    public ServiceReference(  RootComponent.ComponentName serviceName, 
                                       boolean isMyService,
                                       ElementPolicy elementPolicy,
                                       LinkedHashMap<String, EndpointReference> endpointReferences) {                           
        if (serviceName == null) {
            throw new IllegalArgumentException("serviceName null");
        }
        this.serviceName = serviceName;
        
        if (endpointReferences == null) {
            throw new IllegalArgumentException("endpointReferences null");
        }
        this.endpointReferences = endpointReferences;
        // Every given endpoint reference gets this object as its parent before any lookup walks up
        // from it.
        for (EndpointReference endpointReference : endpointReferences.values()) {
            endpointReference.setParent(this);
        }
        this.isMyService = isMyService;
        this.elementPolicy = elementPolicy;
    }
    
    public final EngineReference getParent() {
        return this.parent;
    }    
    
    /**
     * Goes through the parent engine reference, so it throws NullPointerException if setParent has
     * not run.
     */
    public final EngineRT getRootComponent() {
        return parent.getParent();
    }        
            
    public final boolean isMyService() {
        return this.isMyService;
    }
    
    public final String getRoleName() {
        return roleName;
    }
    
    public final String getConsumerRoleName() {
        // Built once. A trailing slash is not doubled: "a/b" and "a/b/" both give "a/b/consumer".
        // A null roleName makes endsWith throw, and that exception is rethrown as
        // IllegalStateException.
        if (consumerRoleName == null) {
            try {
                String rolePrefix = roleName.endsWith("/") ? roleName : roleName + "/";
                consumerRoleName = rolePrefix + "consumer";                            
            } catch (Exception ex) {
                throw new IllegalStateException("Error constructing consumer roleName. " + ex);
            }
        }
        return consumerRoleName;
    }
        
    // Reference interface...
    public final RootComponent.ComponentName getReferencedComponentName() {
        return this.serviceName;
    }
    
    public final RootComponent.ComponentType getReferencedComponentType() {
        return RootComponent.ComponentType.SERVICE;
    }    
    
    /**
     * Null until establishReference has resolved the Actor.
     */
    public final Service getReferencedComponent() {
        return this.service;
    }
    
    public final Class<Service> getReferencedComponentClass() {
        return Service.class;
    }            
    
    public final ElementPolicy getElementPolicy() {
        return this.elementPolicy;
    }
    
    public final ServicePolicy getEffectivePolicy() {
        return this.effectivePolicy;
    }        
    
    public final EndpointReference getEndpointReference(String endpointName) {
        // Returns null for an unknown name; after establishReference the map also holds the
        // implied endpoints.
        return this.endpointReferences.get(endpointName);
    }    
    
    public final RoleReference getCorrespondingRoleReference() {
        // Looks the role up by roleName on the parent's application reference; validate treats a
        // null result as a deployment error.
        ApplicationReference applicationReference = parent.getCorrespondingApplicationReference();
        return applicationReference.getRoleReference(roleName);
    }
    
    public final Iterator<EndpointReference> getEndpointReferences() {
        // Iterates in insertion order before establishReference and in preference order after it.
        return this.endpointReferences.values().iterator();
    }    
    
    void validate() throws DeploymentException {        
        // A service flagged as mine is only valid inside an engine reference that is flagged as
        // mine.
        if (this.isMyService && !this.parent.isMyEngine()) {
            throw new DeploymentException("ServiceReference " + getFragmentIdentifier() + 
                    " is invalid. Object flagged with 'myService' == true," +
                    " but parent EngineReference component not flagged as 'myEngine'.");
        }    
        // Validate the underlying Role exists
        if (getCorrespondingRoleReference() == null) {
            // The role must exist on the application reference that corresponds to the parent
            // engine reference.
            throw new DeploymentException("RoleReference which references Role " + 
                                           this.roleName + " is undefined on ApplicationReference " + 
                    parent.getCorrespondingApplicationReference().getFragmentIdentifier() + ".");                
        }
        // Endpoint references are validated only after both checks above pass, so the first
        // failure stops the rest.
        for (EndpointReference endpointReference : this.endpointReferences.values()) {
            endpointReference.validate();
        }
    }
    
    final void establishReference() throws DeploymentException {
        // Repeat calls do nothing once the service is resolved.
        if (this.service != null) {
            return;
        }
        if (this.parent == null) {
            throw new IllegalStateException("parent null");
        }
        // The Actor is found by this service name on the engine that the parent references.
        Actor actor = this.parent.getReferencedComponent().getActor(this.serviceName);
        if (actor == null) {
            throw new DeploymentException("ServiceReference " + getFragmentIdentifier() + 
                    " is invalid. No corresponding Actor defined on Engine " + 
                    this.parent.getReferencedComponent().getName() + " referenced by parent component" + 
                    " matching service name " + this.serviceName + ".");
        }
        this.service = actor.getReferencedComponent();
                
        this.roleName = actor.getRoleName();
        
        // Generate implied structure in the reference model for service ref
        
        generateImpliedStructure();
        
        // This loop also reaches the endpoint references that generateImpliedStructure has just
        // added, so generated ones are established as well.
        for (EndpointReference endpointReference : this.endpointReferences.values()) {
            endpointReference.establishReference();
        }
        // Runs last: it reads each generated endpoint's binding through getEndpoint, and it leaves
        // the map unmodifiable, so nothing can be added afterwards.
        orderEndpointsByPreference();
    }
    
    /**
     * Each endpoint reference derives its own policy even when this service has no element policy.
     */
    void deriveEffectivePolicy() throws PolicyException {
        if (this.elementPolicy != null) {
            this.effectivePolicy = new ServicePolicy(this.elementPolicy.getMergedExpression());                                                                                    
        }
        for (EndpointReference endpointReference : this.endpointReferences.values()) {
            endpointReference.deriveEffectivePolicy();
        }
    }
    
    /**
     * Must be called before establishReference, validate or getFragmentIdentifier.
     */
    void setParent(EngineReference parent) {
        this.parent = parent;
    }
    
    protected EndpointOperationReference createEndpointOperationReference(QName endpointOperationName, 
                                                               Map<String, EndpointActionReference> actionReferences) {
        // Protected factory hooks let a subclass supply its own reference types; these base
        // versions pass null as the second constructor argument.
        return new EndpointOperationReference(endpointOperationName, null, actionReferences);
    }
    
    protected EndpointReference createEndpointReference(String endpointName, 
                                                        Map<QName, EndpointOperationReference> operationReferences) {
        return new EndpointReference(endpointName, null, operationReferences);
    }
    
    protected EndpointActionReference.RequestActionReference createRequestActionReference(
            String action, 
            ElementPolicy elementPolicy) {          
        // Used by generateImpliedStructure for actions with direction IN.
        return new EndpointActionReference.RequestActionReference(action, elementPolicy);
    }
    
    protected EndpointActionReference.ResponseActionReference createResponseActionReference(
            String action, 
            ElementPolicy elementPolicy) {          
        // Used by generateImpliedStructure for actions with any direction other than IN.
        return new EndpointActionReference.ResponseActionReference(action, elementPolicy);
    }
    
    /*
     * Build-out any reference model structure that is implied by the service description
     * but not specified in the Engine descriptor. This will be little more than 
     * generating Endpoints, Operations, and Actions that were excluded from the 
     * engine descriptor, but explicitly declared on the service.
     */    
    protected void generateImpliedStructure() throws DeploymentException {
         // Created derived endpoint references...         
        for (Endpoint endpoint : this.service.getEndpoints()) {
            // Each endpoint of the service either has no reference yet, so a full one is
            // generated, or has one, which is then completed operation by operation.
            String endpointName = endpoint.getName();
            EndpointReference endpointReference = getEndpointReference(endpointName);
            // A missing endpoint gets a reference covering every operation and every action the
            // service declares.
            if (endpointReference == null) {
                // created implied reference for all operations
                Map<QName, EndpointOperationReference> operationReferences = new HashMap<QName, EndpointOperationReference>();
                for (EndpointOperation endpointOperation : endpoint.getEndpointOperations()) {
                    QName operationName = endpointOperation.getName();
                    Map<String, EndpointActionReference> actionReferences = new HashMap<String, EndpointActionReference>();
                    for  (EndpointAction endpointAction : endpointOperation.getEndpointActions()) {
                        String action = endpointAction.getAction();
                        InterfaceAction.Direction dir = endpointAction.getInterfaceAction().getDirection();                        
                        // Only direction IN yields a request action reference; every other
                        // direction yields a response action reference.
                        if (dir == InterfaceAction.Direction.IN) {                                                     
                            actionReferences.put(action, createRequestActionReference(action, null));
                        } else {                            
                            actionReferences.put(action, createResponseActionReference(action, null));
                        }
                    }
                    EndpointOperationReference eor = createEndpointOperationReference(operationName, actionReferences);
                    operationReferences.put(operationName, eor);
                }
                endpointReference = createEndpointReference(endpointName, operationReferences);                
                endpointReference.setAutoGenerated(true);
                endpointReference.setParent(this);
                // Inserted into the LinkedHashMap, so a generated endpoint comes after the
                // explicitly declared ones until they are reordered.
                this.endpointReferences.put(endpointReference.getEndpointName(), endpointReference);
            } else {
                // derive implied non-overridden endpoint operations...
                for (EndpointOperation endpointOperation : endpoint.getEndpointOperations()) {
                    QName operationName = endpointOperation.getName();
                    EndpointOperationReference eor = endpointReference.getOperationReference(operationName);
                    // An operation absent from an existing endpoint reference is added with a
                    // reference for each of its actions.
                    if (eor == null) {
                        // create a reference for all implied actions...
                        Map<String, EndpointActionReference> actionReferences = new HashMap<String, EndpointActionReference>();
                        for  (EndpointAction endpointAction : endpointOperation.getEndpointActions()) {
                            String action = endpointAction.getAction();
                            InterfaceAction.Direction dir = endpointAction.getInterfaceAction().getDirection();                        
                            if (dir == InterfaceAction.Direction.IN) {                                                     
                                actionReferences.put(action, createRequestActionReference(action, null));
                            } else {                            
                                actionReferences.put(action, createResponseActionReference(action, null));
                            }
                        }
                        eor = createEndpointOperationReference(operationName, actionReferences);
                        endpointReference.addImpliedOperationReference(eor);
                    } else {
                        // already exists, so fill in any implied action references...
                        for  (EndpointAction endpointAction : endpointOperation.getEndpointActions()) {
                            String action = endpointAction.getAction();
                            InterfaceAction.Direction dir = endpointAction.getInterfaceAction().getDirection();                                                    
                            // A matching action reference keeps its element policy but is rebuilt
                            // as a request or response reference based on the service's direction,
                            // bypassing the create hooks.
                            EndpointActionReference ear = eor.getActionReference(action);
                            if (ear == null) {
                                if (dir == InterfaceAction.Direction.IN) {                                                     
                                    ear = createRequestActionReference(action, null);
                                } else {                            
                                    ear = createResponseActionReference(action, null);
                                }
                            } else {
                                if (dir == InterfaceAction.Direction.IN) {                                                     
                                    ear = new EndpointActionReference.RequestActionReference(action, ear.getElementPolicy());
                                } else {                            
                                    ear = new EndpointActionReference.ResponseActionReference(action, ear.getElementPolicy());
                                }                    
                            }
                            // Every action the service declares passes through here, including
                            // those already present, so the rebuilt reference is handed to
                            // addImpliedActionReference as well.
                            eor.addImpliedActionReference(ear);                                                                            
                        }                        
                    }
                }
            }                    
        }
    }
    
    /**
     * Only generated endpoints whose binding uses the VM transport go to the front; all others
     * keep their relative order at the back. Each front insertion goes to index 0, so explicit E1,
     * generated VM A, generated HTTP B and generated VM C come out as C, A, E1, B.
     */
    private void orderEndpointsByPreference() {
        // put local endpoints on top
        List<EndpointReference> tempList = new ArrayList<EndpointReference>();
        for (EndpointReference epr : this.endpointReferences.values()) {
            if (epr.isAutoGenerated()) {
                // Reads the binding of the endpoint the generated reference resolved, so the
                // endpoint references must already be established.
                Binding binding = epr.getEndpoint().getBindingReference().getReferencedComponent();
                UnderlyingProtocol underlyingProtocol = binding.getUnderlyingProtocol();                        
                if (underlyingProtocol instanceof VMTransportProtocol) {                                                
                    // The endpoint reference's parent is this object, so this is the same engine
                    // reference as this.parent.
                    EngineReference engineReference = epr.getParent().getParent();                    
                    if (engineReference.isMyEngine()) {
                        // this implies a local engine ref...
                        tempList.add(0, epr);
                    } else {
                        // A remote engine counts as local here only if getRuntimeProvider
                        // succeeds; if it throws IllegalStateException, the endpoint is left out
                        // of the rebuilt map.
                        try {
                            engineReference.getReferencedComponent().getRuntimeProvider();
                            tempList.add(0, epr);
                        } catch (IllegalStateException ie) {
                            // skip...
                        }                            
                    }                       
                } else {
                    tempList.add(epr);
                }
            } else {
                tempList.add(epr);
            }
        }
        // Rebuilt from the ordered list; names stay unique because every entry came from the old
        // map's values.
        endpointReferences = new LinkedHashMap<String, EndpointReference>();
        for (EndpointReference epr : tempList) {
            endpointReferences.put(epr.getEndpointName(), epr);
        }
        // From here on the map can't be modified, and getEndpointReferences iterates in this
        // preference order.
        endpointReferences = Collections.unmodifiableMap(endpointReferences);
    }    
    
    public final FragmentIdentifier getFragmentIdentifier() {
        if (this.fragmentIdentifier == null) {
            // The namespace comes from the root engine's name, so the parent chain must be set.
            QName rootName = getRootComponent().getName();
            StringBuffer pointerPart = new StringBuffer();
            // The pointer extends the parent's: parent pointer P with service {urn:x}svc gives
            // "P/xmlns(ns=urn:x)ns:svc".
            pointerPart.append(getParent().getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            pointerPart.append("xmlns(ns=");
            pointerPart.append(this.serviceName.getNamespaceURI());
            pointerPart.append(")");
            pointerPart.append("ns:" + this.serviceName.getLocalPart());                        
            fragmentIdentifier = new FragmentIdentifier(
                    rootName.getNamespaceURI(),
                    FragmentIdentifier.Scheme.EOA, 
                    "serviceReference", 
                    pointerPart.toString());
        }
        return fragmentIdentifier;
    }        
    
    @Override
    public String toString() {
        // Each label is followed by a line separator and then its value, so label and value sit on
        // separate lines.
        StringBuffer sb = new StringBuffer();
        sb.append("serviceName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(this.serviceName);        
        sb.append(System.getProperty("line.separator"));
        sb.append("isMyService: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(this.isMyService);        
        sb.append(System.getProperty("line.separator"));
        sb.append("endpointReferences: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(this.endpointReferences);        
        return sb.toString();
    }
    
}
