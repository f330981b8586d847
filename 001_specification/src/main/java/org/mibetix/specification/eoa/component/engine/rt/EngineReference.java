/*
 * A reference from an engine's runtime to an Engine, which is either the engine itself or another
 * one it talks to, with its service references keyed by name and by role. establishReference
 * resolves the target Engine, adds a ServiceReference for each of the engine's actors not already
 * declared, establishes every service and indexes them by role. validate then needs both the
 * resolved engine and the parent's deployed application. The parent is set by EngineRT before any
 * of these run. After establishment the service map can no longer be changed.
 */
package org.mibetix.specification.eoa.component.engine.rt;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.rt.ApplicationReference;
import org.mibetix.specification.eoa.component.engine.Actor;
import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.rt.NestedComponentRT;

public class EngineReference 
    implements NestedComponentRT<EngineRT,EngineRT>,
        ComponentReference<Engine> {
    
    private FragmentIdentifier fragmentIdentifier;
    
    /**
     * Set by EngineRT; establishReference throws IllegalStateException while it is null.
     */
    private EngineRT parent;

    private RootComponent.ComponentName engineName;
    
    /**
     * Null until establishReference; it also serves as the marker that establishment already
     * happened.
     */
    private Engine engine;
    
    private boolean isMyEngine;
    
    /**
     * The caller's map is used as given. generateImpliedStructure adds implied entries to it and
     * then replaces it with an unmodifiable view.
     */
    private Map<QName, ServiceReference> serviceReferences;  
    
    /**
     * Filled at the end of establishReference; getServiceReference(String) returns null for every
     * role until then.
     */
    private Map<String, ServiceReference> serviceReferencesByRoleName;

    public EngineReference(RootComponent.ComponentName engineName, 
        Map<QName, ServiceReference> serviceReferences,
        boolean isMyEngine) {
        
        if (engineName == null) {
            throw new IllegalArgumentException("engineName null");
        }
        this.engineName = engineName;
        
        if (serviceReferences == null) {
            throw new IllegalArgumentException("serviceReferences null");
        }
        this.serviceReferences = serviceReferences;   
        
        // True for the engine's own reference; it decides how the Engine is resolved and is passed
        // to each implied ServiceReference.
        this.isMyEngine = isMyEngine;
        
        serviceReferencesByRoleName = new HashMap<String, ServiceReference>();   
        
        for(ServiceReference serviceReference : serviceReferences.values()) {
            serviceReference.setParent(this);
        }
    }

    /**
     * Follows the referenced Engine's application reference name to the matching reference on the
     * parent's Application. It returns whatever that lookup gives, which validate treats as
     * undefined when null. It needs establishReference and a parent that is far enough into deploy
     * to have its application.
     */
    public final ApplicationReference getCorrespondingApplicationReference() {
        RootComponent.ComponentName cn = engine.getApplicationReference().getReferencedComponentName();
        return parent.getApplication().getApplicationReference(cn);
    }    
    
    public final Engine getReferencedComponent() {
        return engine;
    }
    
    public final RootComponent.ComponentName getReferencedComponentName() {
        return engineName;
    }

    public final RootComponent.ComponentType getReferencedComponentType() {
        return RootComponent.ComponentType.ENGINE;            
    }

    public final Class<Engine> getReferencedComponentClass() {
        return Engine.class;
    }    
    
    public final EngineRT getParent() {
        return parent;
    }
    
    public final EngineRT getRootComponent() {
        return parent;
    }    
    
    public final boolean isMyEngine() {
        return isMyEngine;
    }
    
    public final ServiceReference getServiceReference(QName serviceName) {
        return serviceReferences.get(serviceName);
    }
    
    public final ServiceReference getServiceReference(String roleName) {
        return serviceReferencesByRoleName.get(roleName);
    }
    
    public final Collection<ServiceReference> getServiceReferences() {
        return serviceReferences.values();
    }    
        
    void establishReference() throws DeploymentException {
        // no need to re-establish if already done.
        if (engine != null) {
            return;
        }        
        if (parent == null) {
            throw new IllegalStateException("parent null");
        }
        
        // The own reference takes the Engine straight from the parent; any other reference is
        // resolved through the deployment's component context.
        if (isMyEngine) {
            engine = parent.getRuntimeProvidable();
            
        } else {
            
            try {
                engine = getRootComponent().getComponentContext().
                    findReferencedComponent(this);
            } catch (DeploymentException de) {
                // Rewrapped with this reference's identifier and the deployment ref, keeping the
                // original exception as the cause.
                throw new DeploymentException("EngineReference " + 
                    getFragmentIdentifier() + " defined within deployment " + 
                        getRootComponent().getComponentContext().getDeployment().
                            getRef() + " is invalid. ", de);
            }
            if (engine == null) {
                throw new DeploymentException("EngineReference " + 
                    getFragmentIdentifier() + " is invalid. Referenced Engine " + 
                    engineName + " is undefined." );
            }
        }
        // Implied services are added before the loop so they are established and indexed like
        // declared ones.
        generateImpliedStructure();
        
        if (serviceReferences != null) {
            for(ServiceReference serviceReference : serviceReferences.values()) {
                serviceReference.establishReference();
            }      
        }
        
        // A role shared by two services throws IllegalArgumentException, not DeploymentException,
        // which leaves the role index partly filled.
        for(ServiceReference serviceReference : serviceReferences.values()) {
            String roleName = serviceReference.getRoleName();
            if (serviceReferencesByRoleName.get(roleName) != null) {
                throw new IllegalArgumentException("roleName defined on " + 
                    "ServiceReference " + serviceReference.getReferencedComponentName()
                        + " not unique within context of EngineReference " + 
                            engineName + "."); 
            }
            serviceReferencesByRoleName.put(roleName, serviceReference);
        }
    }

    /**
     * Protected factory that subclasses can override to return their own ServiceReference type.
     */
    protected ServiceReference createServiceReference(RootComponent.ComponentName serviceName, boolean isMyService,ElementPolicy elementPolicy,LinkedHashMap<String, EndpointReference> endpointReferences) throws DeploymentException {


        return new ServiceReference(serviceName,isMyService,elementPolicy,endpointReferences);
    }

    /**
     * Entities are responsible for generating the structure implied by it's
     * immediate children. Generating the structure implied by all children
     * is the responsibility of the children recursivley invoking this method.
     * This method populates a complete step in the hierarchy. 
     * 
     *       EngineRT
     *          |
     *          |
     *     EngineReference  <- <<implied>>
     *          |
     *          |
     *     ServiceReference
     *          |
     *          |
     *     EndpointReference    
     */
    protected void generateImpliedStructure() 
        throws DeploymentException {
            
        LinkedHashMap<String, EndpointReference> eprs = null;
        ServiceReference sr = null;
        // Example: the engine has actors for services S1 and S2 and only S1 was declared. Only S2
        // is created, with a null policy and an empty, insertion-ordered endpoint map.
        for(Actor actor : engine.getActors()) {
            RootComponent.ComponentName serviceName = actor.getReferencedComponentName();
            
            if (getServiceReference(serviceName) != null ) {
                // ServiceReference already defined
                continue;
            }
            eprs = new LinkedHashMap<String, EndpointReference>();
            sr = createServiceReference(serviceName, isMyEngine, null, eprs);
            sr.setParent(this);
            serviceReferences.put(serviceName,sr);
        }
        
        // Wrapped after the loop, so later puts on this map throw UnsupportedOperationException.
        serviceReferences = Collections.unmodifiableMap(serviceReferences);
        
    }         
    
    /**
     * A missing application reference is reported with both the expected application and the
     * parent's application. Services are validated only after that check passes.
     */
    void validate() throws DeploymentException {
        if (getCorrespondingApplicationReference() == null) {
            throw new DeploymentException("ApplicationReference which references " + 
                "Application " + 
                    engine.getApplicationReference().getReferencedComponentName() + 
                        " is undefined on Application " + 
                            this.getRootComponent().getApplication().getName() + 
                            " implemented by parent Engine.");
        }         
        for(ServiceReference serviceReference : serviceReferences.values()) {
            serviceReference.validate();
        }         
    }
    
    void setParent(EngineRT parent) {
        this.parent = parent;
    }    
    
    /**
     * Built on first call and cached. Example: parent {urn:p}eng1 and engine {urn:x}other give
     * namespace urn:p, type engineReference and pointer eng1/xmlns(ns=urn:x)ns:other. The parent
     * must already be set.
     */
    public final FragmentIdentifier getFragmentIdentifier() {
        if (fragmentIdentifier == null) {
            QName rootName = parent.getName();
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(rootName.getLocalPart());
            pointerPart.append("/");
            pointerPart.append("xmlns(ns=");
            pointerPart.append(engineName.getNamespaceURI());
            pointerPart.append(")");
            pointerPart.append("ns:" + engineName.getLocalPart());
            fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(),
                FragmentIdentifier.Scheme.EOA,"engineReference",pointerPart.toString());
        }
        return fragmentIdentifier;
    }
    
    /**
     * Each label and value go on separate lines; the service map prints through its own toString.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("engineName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(engineName);
        sb.append(System.getProperty("line.separator"));
        sb.append("isMyEngine: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(isMyEngine);
        sb.append(System.getProperty("line.separator"));
        sb.append("serviceReferences: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(serviceReferences);
        return sb.toString();
    }
}
