/*
 * Runtime side of a single Engine component. It resolves the Application it implements, builds and
 * checks the tree of engine, service and endpoint references, and creates the class loader that
 * engine code runs under. deploy must run before init, because init needs the class loader that
 * deploy creates. deploy also creates the engine's own EngineReference, which the
 * getServiceReference methods rely on. Each lifecycle call (init, destroy, suspend, resume,
 * isSuspended, receiveAction) hands off to the extension's Provider with the thread context class
 * loader switched to the application loader. The previous loader is put back afterwards. destroy
 * also tears down the feature modules that deploy installed.
 */
package org.mibetix.specification.eoa.component.engine.rt;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.ApplicationClassLoader;
import org.mibetix.specification.eoa.DeploymentClassLoader;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.application.rt.ApplicationReference;
import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.ext.ExecutableException;
import org.mibetix.specification.eoa.ext.ExecutableExtension;
import org.mibetix.specification.eoa.ext.ExtensionException;
import org.mibetix.specification.eoa.ext.engine.EngineFactory;
import org.mibetix.specification.eoa.ext.policy.PolicyException;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.SystemContext;
import org.mibetix.specification.eoa.system.server.ModulableFeature;

public abstract class EngineRT extends ExecutableExtension 
    implements RootComponentRT.SingletonRT<Engine> {
    
    /**
     * Built once in the constructor from the component name, so it stays fixed for the life of the
     * object.
     */
    protected FragmentIdentifier fragmentIdentifier;
    
    protected RootComponent.ComponentName componentName;

    /**
     * Keyed by the name of the referenced engine. The map given to the constructor is kept as
     * passed. deploy adds this engine's own entry to it and then replaces it with an unmodifiable
     * view, so no entries can be added after deploy.
     */
    protected Map<QName,EngineReference> engineReferences;
    
    /**
     * Assigned at the start of deploy; null before then.
     */
    protected ComponentContext componentContext;

    /**
     * This engine's own entry in engineReferences. It is set by generateImpliedStructure during
     * deploy, so the getServiceReference methods work only after deploy has reached that step.
     */
    protected EngineReference myEngineReference;
    
    /**
     * Created by createApplicationClassLoader during deploy; init refuses to run while it is still
     * null.
     */
    protected ApplicationClassLoader applicationClassLoader;
    
    /**
     * Resolved in establishReferences; getApplication throws until it is set.
     */
    private Application application;
    
    /**
     * TRUE means deployed, FALSE means not deployed or failed, and null means a deploy is in
     * progress.
     */
    private Boolean isDeployed = Boolean.FALSE;
    
    public EngineRT(EngineFactory factory, 
        Provider provider, 
        RootComponent.ComponentName componentName, 
        Map<QName,EngineReference> engineReferences,
        File extensionEtcDir,
        File extensionVarDir) {
        
        // The superclass takes the factory, provider and directories; the checks below only cover
        // this class's own arguments.
        super(factory,provider,extensionEtcDir,extensionVarDir);
        
        if (componentName == null) {
            throw new IllegalArgumentException("componentName null");
        }
        this.componentName = componentName;
        
        // For example, a component named {urn:x}eng1 gets namespace urn:x, scheme EOA, type
        // engineRT and local part eng1.
        this.fragmentIdentifier = new FragmentIdentifier(componentName.getNamespaceURI(),
            FragmentIdentifier.Scheme.EOA,"engineRT",componentName.getLocalPart());
        
        if (engineReferences == null) {
            throw new IllegalArgumentException("engineReferences null");
        }
        this.engineReferences = engineReferences;  
        
        // Wiring parents here lets each reference reach this engine later, when establishReference
        // and validate run.
        for(EngineReference engineReference : engineReferences.values()) {
            engineReference.setParent(this);
        }
    }

    public RootComponent.ComponentName getName() {
        return componentName;
    }

    public RootComponent.ComponentType getComponentType() {
        return RootComponent.ComponentType.ENGINE;
    }
    
    public ComponentContext getComponentContext() {
        return componentContext;
    }    

    /**
     * Looks the Engine definition up by name in the system context on every call; nothing is
     * cached.
     */
    public Engine getRuntimeProvidable() {
        return SystemContext.getContext().getSystem().getEngine(componentName);
    }

    public ApplicationClassLoader getApplicationClassLoader() {
        return applicationClassLoader;
    }    
    
    /**
     * Unwraps the runtime view of the Application resolved during deploy.
     */
    public ApplicationRT getApplication() {
        if (application == null) {
            throw new IllegalStateException("Runtime engine definition is " + 
                "not yet deployed.");
        }
        return application.getRuntimeProvider();
    }

    public EngineReference getEngineReference(QName engineName) {
        if (engineReferences == null) {
            return null;
        }
        return engineReferences.get(engineName);
    }    
    
    public Collection<EngineReference> getEngineReferences() {
        if (engineReferences == null) {
            return Collections.emptyList();
        }
        return engineReferences.values();
    }    
    
    public ServiceReference getServiceReference(QName serviceName) {
        return myEngineReference.getServiceReference(serviceName);
    }
    
    public ServiceReference getServiceReference(String roleName) {
        return myEngineReference.getServiceReference(roleName);
    }
    
    public Collection<ServiceReference> getServiceReferences() {
        return myEngineReference.getServiceReferences();
    }
    
    public abstract Set<String> getRequiredApplicationFeatures();
    
    /**
     * Must follow a successful createApplicationClassLoader, which deploy runs, or this throws
     * IllegalStateException.
     */
    public void init(Set<ManagementContext> managementContexts) 
        throws ExtensionException {
        if (applicationClassLoader == null) {
            throw new IllegalStateException("Initialization failed. " + 
                "Application classloader not set.");
        }
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        try {
            // The provider runs with the application loader as context loader, so classes it loads
            // through the context resolve against the application and factory loaders.
            t.setContextClassLoader(applicationClassLoader);
            ((Provider)provider).spi_init(managementContexts);
        } finally {
            // Restored in finally, so the caller's context loader comes back even when spi_init
            // throws.
            t.setContextClassLoader(cl);
        }
    }
    
    /**
     * Feature modules are destroyed before the provider, and any RuntimeException from a module is
     * swallowed, so spi_destroy always gets called.
     */
    public void destroy() {
        unInstallFeatureModules();
        
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        try {
            t.setContextClassLoader(applicationClassLoader);
            ((Provider)provider).spi_destroy();
        } finally {
            t.setContextClassLoader(cl);
        }        
    }

    public void suspend() throws ExecutableException {
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        try {
            t.setContextClassLoader(applicationClassLoader);
            ((Provider)provider).spi_suspend();
        } finally {
            t.setContextClassLoader(cl);
        }        
    }

    public void resume() throws ExecutableException {
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        try {
            t.setContextClassLoader(applicationClassLoader);
            ((Provider)provider).spi_resume();
        } finally {
            t.setContextClassLoader(cl);
        }
    }
    
    public boolean isSuspended() {
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        try {
            t.setContextClassLoader(applicationClassLoader);
            // The value is returned from inside try; the finally block still resets the context
            // loader before the caller receives it.
            return ((Provider)provider).spi_isSuspended();
        } finally {
            t.setContextClassLoader(cl);
        }           
    }       
    
    /**
     * Synchronized together with isDeployed so two callers cannot deploy at once. A call made
     * while deployed or deploying returns at once.
     */
    public synchronized void deploy(ComponentContext componentContext) 
        throws DeploymentException {
        
        if (isDeployed == null || isDeployed) {
            return;
        }
        // Marks deploy as in progress. Until TRUE is set, a repeat call returns without doing
        // anything. A failed deploy sets FALSE, so a later call tries again.
        isDeployed = null;
        this.componentContext = componentContext;
        try {
            // The order matters. References must exist before validate, validate reads the
            // resolved application, the class loader needs the application's context, and modules
            // are installed last.
            establishReferences();
            validate();    
            createApplicationClassLoader();
            installFeatureModules();
        } catch (DeploymentException de) {
            isDeployed = Boolean.FALSE;
            throw de;
        }
        isDeployed = Boolean.TRUE; 
    }

    public synchronized boolean isDeployed() {
        // False while a deploy runs, when the flag is null, and after one failed.
        return Boolean.TRUE.equals(isDeployed);
    }
    
   /**
     * Not part of SPI to ext impl. 
     */
    void receiveAction(EndpointReference endpointReference, ActionContext actionContext) {
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        try {
            t.setContextClassLoader(applicationClassLoader);
            ((Provider)provider).spi_receiveAction(endpointReference, actionContext);
        } finally {
            t.setContextClassLoader(cl);
        }        
    }     
    
    /**
     * Generates a fully populated references hierarchy. Entities are responsible 
     * for creating the implied structures they contain. 
     */
    private void establishReferences() throws DeploymentException {
        // The internal reference gives the lookup only a type and a name. The name is taken from
        // the Engine definition's application reference.
        application = componentContext.findReferencedComponent(
            new ApplicationReferenceInternal());
        // Runs before the loop so this engine's own EngineReference is in the map and is
        // established along with the others.
        generateImpliedStructure();
        for(EngineReference engineReference : engineReferences.values()) {
            engineReference.establishReference();
        }   
    }
    
    /**
     * Effective policy is derived for every service reference first. A PolicyException is wrapped
     * so deploy sees one exception type.
     */
    private void installFeatureModules() throws DeploymentException {
        try {
            deriveEffectivePolicy();
        } catch (PolicyException pe) {
            throw new DeploymentException(pe);
        }
        for(EngineReference engineReference : engineReferences.values()) {
            for (ServiceReference serviceReference : 
                engineReference.getServiceReferences()) {
                for(Iterator<EndpointReference> itr = 
                    serviceReference.getEndpointReferences(); 
                    itr.hasNext();) {
                    EndpointReference er = itr.next();
                    try {
                        for(EndpointOperationReference eor : 
                            er.getOperationReferences()) {
                            for(EndpointActionReference ear : 
                                eor.getActionReferences()) {
                                // Modules are installed per action; after that the endpoint
                                // enables its defaults and is checked against its binding.
                                ear.installFeatureModules();
                            }
                        }
                        er.enableDefaultModules();     
                        er.validateAgainstBinding();                    
                    } catch (DeploymentException de) {
                        // A failure on any endpoint tears down modules on every endpoint of every
                        // reference, not just the failing one, before the exception goes on to
                        // deploy.
                        unInstallFeatureModules();
                        throw de;
                    }
                }
            }      
        }
    }
    
    /**
     * Protected so subclasses can build a different loader.
     */
    protected void createApplicationClassLoader() {
        String classLoaderID = getName().toString();
        // The loader gets no URLs of its own, so it adds no classes beyond those of its two parent
        // loaders.
        URL [] urls = new URL[0];
        String type = getExtensionType();
        // The factory is looked up by this extension's type, so the engine's classes come from the
        // loader of the factory that produced it.
        EngineFactory factory = SystemContext.getContext().getSystem().
            getEngineFactory(type);
        DeploymentClassLoader factoryClassLoader = 
            factory.getFactoryContext().getClassLoader();
        DeploymentClassLoader componentClassLoader = 
            application.getComponentContext().getClassLoader();
        applicationClassLoader = new ApplicationClassLoader(classLoaderID, 
            urls, factoryClassLoader, componentClassLoader);        
    }    

    /**
     * Goes through the same hierarchy as installFeatureModules, doing action modules first and
     * then each endpoint's default modules.
     */
    private void unInstallFeatureModules() {
        for(EngineReference engineReference : engineReferences.values()) {
            for (ServiceReference serviceReference : 
                engineReference.getServiceReferences()) {
                for(Iterator<EndpointReference> itr = 
                    serviceReference.getEndpointReferences(); 
                    itr.hasNext();) {
                    EndpointReference er = itr.next();
                    for(EndpointOperationReference eor : 
                        er.getOperationReferences()) {
                        for(EndpointActionReference ear : 
                            eor.getActionReferences()) {
                            for(FeatureModule fm : ear.getFeatureModules()) {
                                // Each destroy is wrapped on its own, so one failing module,
                                // including a failing cast to ModulableFeature, does not stop the
                                // rest from being torn down.
                                try {
                                    ((ModulableFeature)fm.getFeature()).
                                        destroyFeatureModule(fm);
                                } catch (RuntimeException ignore) {
                                }
                            }
                        }
                    }
                    // Default modules are per endpoint rather than per action, so they are torn
                    // down after that endpoint's action modules.
                    for(FeatureModule fm : 
                        er.getDefaultFeatureModules()) {
                        try {
                            ((ModulableFeature)fm.getFeature()).
                                destroyFeatureModule(fm);
                        } catch (RuntimeException ignore) {
                        }
                    }                    
                }
            }
        }
    }

    protected EngineReference createMyEngineReference(
        Map<QName, ServiceReference> serviceReferences) {
        // The true flag marks this reference as the engine's own. Subclasses can override this to
        // return a specialized reference.
        return new EngineReference(componentName, serviceReferences, true);
    }
    
    
    /**
     * Entities are responsible for generating the structure implied by it's
     * immediate children. Generating the structure implied by all children
     * is the responsibility of the children recursively invoking this method.
     * This method populates a complete step in the hierarchy. 
     * 
     *       EngineRT   <- <<implied>>
     *           |
     *           |
     *     EngineReference   <- <<implied>>
     *           |
     *           |
     *     ServiceReference   <- <<service actorRef= implied>>
     *           |            <- <<or implied>>
     *           |
     *     EndpointReference     
     *           
     */
    protected void generateImpliedStructure() 
        throws DeploymentException {
        
        // Reuses an entry already declared under this engine's own name; otherwise it creates one
        // with an empty service map, which establishReference later fills from the engine's
        // actors.
        EngineReference self = getEngineReference(componentName);
        if (self == null) {
            Map<QName, ServiceReference> serviceReferences = new HashMap<QName, ServiceReference>();
            self = createMyEngineReference(serviceReferences);
            self.setParent(this);
            // Stored under componentName so getEngineReference(componentName) finds it, and so
            // establishReferences sets up its services too.
            engineReferences.put(componentName, self);
        }
        myEngineReference = self;
        // From here on the map cannot change. On a redeploy after a failure, the own entry is
        // already present, so no put is attempted.
        this.engineReferences = Collections.unmodifiableMap(engineReferences);
    }       
    
    /**
     * To be fully valid, the parent Engine's ApplicationRT must define 
     * either a PartnerApplication or BaseApplication corresponding ro each 
     * EngineReference defined on this Engine.
     */
    private void validate() throws DeploymentException {
        
        ApplicationRT applicationRT = null;
        try {
            // getRuntimeProvider can throw IllegalStateException; it is turned into a
            // DeploymentException naming this engine.
            applicationRT = application.getRuntimeProvider();
        } catch (IllegalStateException ex) {
            throw new DeploymentException("Engine " + getName() + " definition " 
                + "is invalid. " + ex.getMessage());
        }
        
        // Each reference checks that it has a matching application reference, then validates its
        // own services.
        for(EngineReference engineReference : engineReferences.values()) {
            try {
                engineReference.validate();
            } catch (DeploymentException de) {
                // wrap exception w/ contextual info
                throw new DeploymentException("Engine reference " + 
                    getFragmentIdentifier() + " failed validation. " + 
                    de.getMessage());
            }
        }
        
        // every PartnerApplicationReference must correspond to an 
        // EngineReference, but not necessarily vice versa. 
        for(ApplicationReference applicationReference 
            : applicationRT.getApplicationReferences()) {
            
            // Example: the application references partners A and B, but this engine's references
            // lead only to A. B is then not found and deploy fails.
            QName pa = applicationReference.getReferencedComponentName();

            boolean found = false;
            // A linear search; it compares the names of the application references reached through
            // each engine reference.
            for(EngineReference engineReference : engineReferences.values()) {
                QName ra = engineReference.
                    getCorrespondingApplicationReference().
                        getReferencedComponentName();
                if (ra.equals(pa)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new DeploymentException("No EngineReference defined which " + 
                    "corresponds to Partner Application " + pa + " defined " + 
                    "on Application " + applicationRT.getName() + " implemented " + 
                    "by Engine " + getName() + ".");
            }            
        }        
    }
    
    private void deriveEffectivePolicy() throws PolicyException {
        for(EngineReference engineReference : engineReferences.values()) {
            for(Iterator<ServiceReference> itr = engineReference.getServiceReferences().iterator();itr.hasNext();) {
                ServiceReference serviceReference = itr.next();

                serviceReference.deriveEffectivePolicy();
            }
        }
    }

    public FragmentIdentifier getFragmentIdentifier() {
        return fragmentIdentifier;
    }
    
    public String toString() {
        // Prints the engine name and then the reference map, each label on its own line.
        StringBuffer sb = new StringBuffer();
        sb.append("engineName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(getName());
        sb.append(System.getProperty("line.separator"));
        sb.append("engineReferences: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(engineReferences);
        return sb.toString();
    }
    
    private class ApplicationReferenceInternal 
        implements ComponentReference<Application> {
        
        public FragmentIdentifier getFragmentIdentifier() {
            return new FragmentIdentifier("foo",
                FragmentIdentifier.Scheme.EOA,"bar","");
        }
        
        /**
         * This reference exists only to carry type and name for the lookup in establishReferences,
         * so it has no component to return.
         */
        public Application getReferencedComponent() {
            throw new UnsupportedOperationException();
        }

        public Class<Application> getReferencedComponentClass() {
            return Application.class;
        }

        /**
         * Resolved lazily from the Engine definition, so the system context must already know this
         * engine when the lookup runs.
         */
        public RootComponent.ComponentName getReferencedComponentName() {
            return getRuntimeProvidable().getApplicationReference().
                getReferencedComponentName();
        }

        public RootComponent.ComponentType getReferencedComponentType() {
            return RootComponent.ComponentType.APPLICATION;
        }
        
    }
    
    /**
     * Service contract the engine extension implements; EngineRT calls each method under the
     * application class loader.
     */
    public interface Provider extends ExecutableExtension.Provider {
        
        public void spi_init(Set<ManagementContext> managementContexts) 
            throws ExtensionException;
        
        public void spi_destroy();    
        
        public void spi_suspend() throws ExecutableException;

        public void spi_resume() throws ExecutableException;

        public void spi_receiveAction(EndpointReference endpointReference, ActionContext actionContext);   
        
        public boolean spi_isSuspended();
    }     
}
