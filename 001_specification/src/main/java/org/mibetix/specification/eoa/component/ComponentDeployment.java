/*
 * Loads a component deployment from its unpacked directory by reading META-INF/eoa/deployment.xml,
 * and moves the deployment through its lifecycle. During load, component definitions under the
 * descriptor's components element go to the IDLFactory for their namespace. Runtime provider
 * definitions under the providers element go to the ProviderReader for their namespace, are
 * checked and are linked to their RootComponents, and default Binding and Message providers are
 * assigned where none is defined. Afterwards deployComponents, modelOperationStyles and
 * deployProviders each run once per load, guarded by flags, and suspendAll, resumeAll and unload
 * act on the registered providers. All instances share one static read-write lock around the maps
 * and flags, and a thread-local CurrentReference records which reference is being resolved so that
 * circular deployments can be reported.
 */
package org.mibetix.specification.eoa.component;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.Deployment;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.binding.rt.BindingRT;
import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.component.policy.Policy;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.component.types.Schema;
import org.mibetix.specification.eoa.component.types.SchemaComponent;
import org.mibetix.specification.eoa.component.types.rt.SchemaDocument;
import org.mibetix.specification.eoa.ext.ExecutableException;
import org.mibetix.specification.eoa.ext.ExecutableExtension;
import org.mibetix.specification.eoa.ext.ExtensionException;
import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.ext.ManageableExtension;
import org.mibetix.specification.eoa.ext.binding.BindingFactory;
import org.mibetix.specification.eoa.ext.idl.IDLDocument;
import org.mibetix.specification.eoa.ext.idl.IDLException;
import org.mibetix.specification.eoa.ext.idl.IDLFactory;
import org.mibetix.specification.eoa.ext.message.MessageFactory;
import org.mibetix.specification.eoa.ext.schema.SchemaFactory;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.SystemContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Holds the components and runtime providers of one deployment, keyed by fragment identifier, by
 * type and by name, together with the per-load flags that make each deployment stage run only
 * once.
 */
public class ComponentDeployment extends Deployment {

    /**
     * Platform line separator used to build multi-line log and exception messages.
     */
    public static final String LINE_BREAK = System.getProperty("line.separator");

    protected ComponentManager componentManager;
    protected File descriptor;
    /**
     * Each registered RootComponent by its fragment identifier; addComponent keeps this map and
     * componentsByType in step.
     */
    protected Map<FragmentIdentifier, RootComponent> components = new HashMap<>();
    /**
     * The same components as the map above, grouped by component type, so that findSchema can scan
     * only SCHEMA components.
     */
    protected Map<RootComponent.ComponentType, Map<FragmentIdentifier, RootComponent>> componentsByType = new HashMap<>();
    /**
     * Runtime providers, first by component type and then by component name; at most one provider
     * per name within a type.
     */
    protected Map<RootComponent.ComponentType, Map<RootComponent.ComponentName, RootComponentRT>> providers = new HashMap<>();

    /**
     * Static, so a single lock is shared by every ComponentDeployment instance, not one per
     * deployment. It is reentrant, so a thread holding the write lock (for example during load)
     * can call methods that take the read lock or the write lock again.
     */
    protected static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    protected static final Lock readLock = readWriteLock.readLock();
    protected static final Lock writeLock = readWriteLock.writeLock();

    /**
     * Built lazily by getRef and cached.
     */
    private String ref;
    /**
     * When true, parseDescriptorElement skips engine and application provider definitions, and
     * message provider definitions whose message is not defined in this deployment.
     */
    private boolean isTransitive;

    /* mutable */
    private Boolean componentsDeployed = Boolean.FALSE;
    /**
     * Set to TRUE only after every provider is deployed and every ManageableExtension is
     * initialized; stays FALSE if a step fails.
     */
    private Boolean providersDeployed = Boolean.FALSE;
    private Boolean operationStylesModeled = Boolean.FALSE;
    /**
     * Set when any lifecycle stage fails or a circular reference is detected; while set, the later
     * stages return at once. Only load clears it.
     */
    private boolean isError = false;

    /**
     * The transitive flag is fixed here and is read while the descriptor is parsed.
     */
    public ComponentDeployment(String organizationID, String artifactID, String version, String extension, File file,
            ComponentDependencies deploymentDependencies, boolean isTransitive) {
        super(organizationID, artifactID, version, extension, file, deploymentDependencies);

        this.isTransitive = isTransitive;
    }

    /**
     * Joins organization, artifact, version and extension with slashes, for example "o", "a", "1",
     * "jar" gives "o/a/1/jar", and caches the result on the first call.
     */
    @Override
    public String getRef() { 

        if (this.ref == null) this.ref = this.organizationID + "/" + this.artifactID + "/" +
                this.version + "/" + this.extension;

        return this.ref;
    }

    /**
     * Returns <code>File</code> which represents the deployment descriptor
     * within the <code>ComponentDeployment</code>. The descriptor resides
     * within the "META-INF/eoa" path of the <code>ComponentDeployment</code>
     * and has the name "deployment.xml".
     * @return <code>File</code> which represents the deployment descriptor
     */
    public File getDescriptor() { return this.descriptor; }

    /**
     * True when the deployment was created as transitive; this limits which provider definitions
     * load reads.
     */
    public boolean isTransitive() { return this.isTransitive; }

    /**
     * Suspends <code>RootComponentRT</code> instances which implement
     * the <code>ExecutableExtension</code> interface to include all
     * runtime application refs.
     *
     * @throws ExecutableException
     */
    public synchronized void suspendAll() throws ExecutableException {

        // Synchronizes on this instance rather than the shared read-write lock. Walks every
        // provider of every type, and providers that are not ExecutableExtensions are left alone.
        Iterator<Map<RootComponent.ComponentName, RootComponentRT>> it =
            this.providers.values().iterator();
        while (it.hasNext()) {
            Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
                it.next();
            Iterator providerIt = typedProviders.values().iterator();
            while (providerIt.hasNext()) {
                Object provider = providerIt.next();
                // Any ExecutableException from suspend propagates at once, so providers later in
                // iteration order stay unsuspended.
                if (provider instanceof ExecutableExtension)
                    ((ExecutableExtension)provider).suspend();
            }
        }
    }

    /**
     * Resumes <code>RootComponentRT</code> instances which implement
     * the <code>ExecutableExtension</code> interface to include all
     * runtime application refs.
     *
     * @throws ExecutableException
     */
    public synchronized void resumeAll() throws ExecutableException {

        // Same traversal as suspendAll, calling resume instead; an exception from one provider
        // stops the loop there.
        Iterator<Map<RootComponent.ComponentName, RootComponentRT>> it =
            this.providers.values().iterator();
        while (it.hasNext()) {
            Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
                it.next();
            Iterator providerIt = typedProviders.values().iterator();
            while (providerIt.hasNext()) {
                Object provider = providerIt.next();
                if (provider instanceof ExecutableExtension)
                    ((ExecutableExtension)provider).resume();
            }
        }
    }

    /**
     * Sets the <code>File</code> which represents the
     * <code>ComponentDeployment</code> into the <i>file</i> system unpacked
     * and ready for deployment.
     */
    void setFile(File file) {
        // load resolves the descriptor relative to this directory, so it must be set before load
        // runs.
        this.file = file;
    }

    void setComponentManager(ComponentManager componentManager) {

        // A null manager is rejected because findReferencedComponent delegates to it for
        // references this deployment cannot resolve.
        if (componentManager == null)
            throw new IllegalArgumentException("componentManager null");

        this.componentManager = componentManager;
    }

    /**
     * Returns the <code>ComponentContext</code> corresponding with this
     * <code>Deployment</code>.
     *
     * @return <code>ComponentContext</code> corresponding
     * with this <code>ComponentDeployment</code>.
     */
    ComponentContext getComponentContext() {
        // The cast holds after load, which stores its ComponentContext argument in
        // deploymentContext; before load the field holds whatever the superclass set.
        return (ComponentContext)this.deploymentContext;
    }

    /**
     * Parses the <i>deployment.xml</i> which corresponds with the
     * the <code>ComponentDeployment</code>.
     *
     * @param deploymentContext A non-null <code>ComponentContext</code> which
     * corresponds with this <code>ComponentDeployment</code>.
     *
     * @throws DeploymentException If an error occurs loading the
     * <code>ComponentDeployment</code>.
     */
    void load(ComponentContext deploymentContext, org.mibetix.specification.eoa.system.System.Log log)
        throws DeploymentException {

        // Checked before taking the lock, so a null context changes no state.
        if (deploymentContext == null)
            throw new IllegalArgumentException("deploymentContext == null");

        this.deploymentContext = deploymentContext;

        // Taken for the whole load so that the clearing, the parsing and the registration of
        // components and providers happen as one step for other threads.
        writeLock.lock();
        try {

            // A reload, as ComponentManager.update does, starts without the components,
            // providers and flags of the previous load.
            this.components.clear();
            this.componentsByType.clear();
            this.providers.clear();
            // Resetting the flags lets deployComponents, deployProviders and modelOperationStyles
            // run again after a reload; otherwise they would return early from the previous load's
            // TRUE values.
            this.componentsDeployed = Boolean.FALSE;
            this.providersDeployed = Boolean.FALSE;
            this.operationStylesModeled = Boolean.FALSE;
            this.isError = false;

            FileInputStream fis = null;
            Document descriptorDocument = null;
            try {

                // The descriptor path is fixed relative to the deployment directory; a missing
                // file is reported as a DeploymentException before any parsing.
                this.descriptor = new File(this.file, "META-INF/eoa/deployment.xml");
                if (!this.descriptor.exists()) {

                    throw new DeploymentException("Error loading deployment " +
                            getRef() + ". Deployment missing required descriptor '" +
                            "META-INF/eoa/deployment.xml" + "'.");
                }

                fis = new FileInputStream(this.descriptor);
                InputSource is = new InputSource(fis);
                // Giving the source its absolute path as system id lets the parser resolve
                // relative references and report locations against the real file.
                is.setSystemId(this.descriptor.getAbsolutePath());

                // DescriptorParser turns the descriptor into a DOM Document; its exceptions reach
                // the catch below and are rewrapped there.
                descriptorDocument = new DescriptorParser().parse(is);
            }
            finally {
                // The stream is closed whether or not parsing succeeded; a failed close becomes a
                // DeploymentException even if parsing had worked.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ie) {
                        throw new DeploymentException("Error deploying component deployment " +
                            getRef() + ". " + ie);
                    }
                }
            }

            // The absolute path becomes the system id of every DOMSource built from the
            // descriptor's child elements.
            parseDescriptorElement(this.descriptor.getAbsolutePath(),
                descriptorDocument.getDocumentElement(), log);
        }
        catch (Throwable th) {

            /* DeploymentExceptions are rethrown as is */

            if (!(th instanceof DeploymentException)) {

                StringBuffer sb = new StringBuffer();
                // A DefinitionMismatchException message already holds the existing and proposed
                // definitions, so only the message is kept; other throwables are rendered as full
                // stack traces.
                if (th instanceof DefinitionMismatchException) {
                    sb.append(th.getMessage());
                }
                else {
                    // The stack trace is captured as UTF-8 text; if the encoding step itself
                    // fails, the throwable's toString is used instead.
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        th.printStackTrace(new PrintStream(baos, true, "UTF-8"));
                        sb.append(LINE_BREAK);
                        sb.append(new String(baos.toByteArray(), "UTF-8"));
                    }
                    catch (Exception exception) {
                        sb.append(th.toString());
                    }
                }
                throw new DeploymentException(sb.toString());
            }
            // DeploymentExceptions pass through unchanged, so messages built by
            // parseDescriptorElement reach the caller as written.
            throw (DeploymentException)th;
        }
        finally {
            // Released on every path, including the rethrows above.
            writeLock.unlock();
        }
    }

    public boolean isError() {

        // Read under the shared read lock so that a value written during a stage under the write
        // lock is seen.
        readLock.lock();
        try {

            return this.isError;
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Returns FALSE before deployment, null while deployComponents is running its loop, and TRUE
     * once it has finished; callers must handle the null.
     */
    Boolean componentsDeployed() {

        readLock.lock();
        try {

            return this.componentsDeployed;
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Registers a <code>RootComponent</code> instance within the
     * <code>ComponentDeployment</code>.
     *
     * @throws DefinitionMismatchException If a <code>RootComponent</code>
     * defined with a different implementation already exists.
     */
    public void addComponent(RootComponent component) {

        if (component == null)
            throw new IllegalArgumentException("component null");

        writeLock.lock();
        try {

            // Adding a component whose fragment identifier is already registered is a no-op when
            // the two are equal, and otherwise throws; the first definition is never replaced.
            if (this.components.get(component.getFragmentIdentifier()) != null) {

                Component existing =
                    this.components.get(component.getFragmentIdentifier());
                if (existing.equals(component))
                    return;

                throw new DefinitionMismatchException("Definition for component " +
                    component.getFragmentIdentifier() + " differs from a definition " +
                    "already added to deployment." + LINE_BREAK + LINE_BREAK + "Existing:" +
                    LINE_BREAK + existing.toString() + LINE_BREAK + LINE_BREAK + "Proposed:" +
                    LINE_BREAK + component.toString());
            }

            // Registered in both maps under the same identifier, so findSchema (which reads
            // componentsByType) and getComponent (which reads components) see the same set.
            this.components.put(component.getFragmentIdentifier(), component);

            // The per-type map is created on the first component of that type.
            Map<FragmentIdentifier, RootComponent> typed =
                this.componentsByType.get(component.getComponentType());
            if (typed == null) {
                typed = new HashMap<FragmentIdentifier, RootComponent>();
                this.componentsByType.put(component.getComponentType(), typed);
            }
            typed.put(component.getFragmentIdentifier(), component);
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Registers a <code>RootComponentRT</code> instance within the
     * <code>ComponentDeployment</code>.
     *
     * @throws IllegalArgumentException If a <code>RootComponentRT</code>
     * defined with a different implementation already exists.
     */
    public void addProvider(RootComponentRT runtimeProvider) throws DeploymentException {

        if (runtimeProvider == null)
            throw new IllegalArgumentException("runtimeProvider null");

        writeLock.lock();
        try {

            // The type and name returned by the provider decide where it is stored and which
            // RootComponent it is linked to.
            RootComponent.ComponentType componentType = runtimeProvider.getComponentType();
            RootComponent.ComponentName componentName = runtimeProvider.getName();

            Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
                this.providers.get(componentType);
            // The per-type map is created before any check below, so a provider rejected later can
            // leave an empty map for its type.
            if (typedProviders == null) {
                typedProviders = new HashMap<RootComponent.ComponentName, RootComponentRT>();
                this.providers.put(componentType, typedProviders);
            }

            // An equal provider already registered under the name makes this call a no-op; a
            // different one is rejected with IllegalArgumentException, not DeploymentException.
            if (typedProviders.get(componentName) != null) {

                RootComponentRT existing = typedProviders.get(componentName);
                if (existing.equals(runtimeProvider))
                    return;

                throw new IllegalArgumentException("Definition for runtime component " +
                    runtimeProvider.getFragmentIdentifier() + " differs from a " +
                    "definition already added to deployment."  + LINE_BREAK  + LINE_BREAK +
                    "Existing:" + LINE_BREAK + existing.toString() + LINE_BREAK +
                    "Proposed:" + LINE_BREAK + runtimeProvider.toString());
            }

            // Only SingletonRT providers can be added here, since each is linked one-to-one with a
            // defined RootComponent.
            if (!(runtimeProvider instanceof RootComponentRT.SingletonRT)) {
                throw new DeploymentException("Expected instanceof " +
                        RootComponentRT.SingletonRT.class.getName());
            }

            // The provider must match a component already added, by type and name; add components
            // first.
            RootComponent rootComponent = getComponent(componentType, componentName);
            if (rootComponent == null) {
                throw new DeploymentException("Component definition for componentType " +
                    componentType + " and componentName '" + componentName + "' is undefined.");
            }
            if (!(rootComponent instanceof RootComponent.RuntimeProvidable)) {
                throw new DeploymentException("Provider definition defined for " +
                    rootComponent.getFragmentIdentifier() +
                    ", but RootComponent not RuntimeProvidable");
            }
            // Stored in the map and linked to the component only after every check has passed.
            typedProviders.put(componentName, runtimeProvider);
            rootComponent.setRuntimeProvider(runtimeProvider);
        }
        finally {
            writeLock.unlock();
        }
    }

    <R extends RootComponent> R findReferencedComponent(ComponentReference<R> componentReference)
            throws DeploymentException {

        // Resolves a reference in one of four ways: from the system once this deployment's
        // components are deployed; through a local schema for schema component references and for
        // schema property references; or by a direct local lookup. Local misses are passed to the
        // ComponentManager.
        readLock.lock();
        try {

            RootComponent.ComponentName cn = componentReference.getReferencedComponentName();
            RootComponent.ComponentType ct = componentReference.getReferencedComponentType();

            FragmentIdentifier referencingID = componentReference.getFragmentIdentifier();

            /*
             * Components of this deployment are already deployed, so the
             * reference is resolved through the system.
             */
            if (this.componentsDeployed == Boolean.TRUE) {

                // The flag is set only to the Boolean.TRUE constant, so the identity test in the
                // condition above matches exactly the deployed state.
                FragmentIdentifier fid = FragmentIdentifier.valueOf(ct, cn);
                // After deployment the system-wide registry is searched, not this deployment's
                // map; a miss returns null without consulting the ComponentManager.
                RootComponent rc = SystemContext.getContext().getSystem().getComponent(fid);

                if (rc == null)
                    return null;

                // Records the referencing identifier for this thread before deploying, so
                // circular-reference messages can name it.
                CurrentReference.setCurrentReference(referencingID.toString());
                // Only the found component's runtime provider is deployed here, with the
                // component's own context, not this deployment's.
                if (rc.runtimeProvider != null)
                    rc.runtimeProvider.deploy(rc.componentContext);

                return componentReference.getReferencedComponentClass().cast(rc);
            }

            /*
             * Checking for a reference to a schema-derived component means
             * discovering the appropriate schema which defines it.
             */
            if (componentReference instanceof ComponentReference.SchemaComponentReference) {

                String scn = ((ComponentReference.SchemaComponentReference)componentReference).getSchemaComponentName();
                SchemaComponent.Type sct = ((ComponentReference.SchemaComponentReference)componentReference).getSchemaComponentType();

                /* Find deployment-derived schema, if any, which references component */
                FragmentIdentifier fid =
                    findSchema(cn.getNamespaceURI(), sct, scn);
                // The schema is chosen by the namespace of the referenced name plus the schema
                // component's type and name.
                RootComponent rc = (Schema)this.components.get(fid);

                /* If component not found, check *other* deployments */
                if (rc == null) {
                    // Before delegating, the thread's current reference becomes this deployment's
                    // ref, "@", and the referencing identifier, for example "o/a/1/jar@" followed
                    // by the id, so that a report names both.
                    CurrentReference.setCurrentReference(getRef() + "@" + referencingID.toString());
                    return this.componentManager.findReferencedComponent(componentReference);
                }

                CurrentReference.setCurrentReference(referencingID.toString());
                // A component found locally is deployed with this deployment's context before it
                // is returned.
                rc.deploy((ComponentContext)this.deploymentContext);

                return componentReference.getReferencedComponentClass().cast(rc);
            }

            // Property references are matched by namespace and property name alone.
            if (componentReference instanceof ComponentReference.SchemaPropertyReference) {

                // The property name picks the schema that declares it within the referenced
                // namespace.
                String pn = ((ComponentReference.SchemaPropertyReference)componentReference).getSchemaPropertyName();

                /* Find deployment-derived schema, if any, which references component */
                FragmentIdentifier fid =
                    findSchema(cn.getNamespaceURI(), pn);
                RootComponent rc = (Schema)this.components.get(fid);

                /* If component not found, check *other* deployments */
                if (rc == null) {
                    CurrentReference.setCurrentReference(getRef() + "@" + referencingID.toString());
                    return this.componentManager.findReferencedComponent(componentReference);
                }

                CurrentReference.setCurrentReference(referencingID.toString());
                rc.deploy((ComponentContext)this.deploymentContext);

                return componentReference.getReferencedComponentClass().cast(rc);
            }

            /* Look up component within this deployment */
            RootComponent rc = getComponent(ct, cn);

            /* If component not found, check *other* deployments */
            if (rc == null) {
                // The same delegation as for schema references when the component is not defined
                // in this deployment.
                CurrentReference.setCurrentReference(getRef() + "@" + referencingID.toString());
                return this.componentManager.findReferencedComponent(componentReference);
            }

            // The cast to the referenced class throws ClassCastException if the stored component
            // has a different class.
            CurrentReference.setCurrentReference(referencingID.toString());
            rc.deploy((ComponentContext)this.deploymentContext);

            return componentReference.getReferencedComponentClass().cast(rc);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Searches this deployment's components only; returns null for an unknown identifier.
     */
    public RootComponent getComponent(FragmentIdentifier fragmentIdentifier) {

        readLock.lock();
        try {
            return this.components.get(fragmentIdentifier);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the <code>RootComponent</code> corresponding with the
     * given <i>componentType</i> and <i>componentName</i>.
     *
     * @return <code>RootComponent</code> corresponding with the given
     * <i>componentType</i> and <i>componentName</i> or <code>null</code>.
     */
    public RootComponent getComponent(RootComponent.ComponentType componentType, QName componentName) {
        // Builds the fragment identifier from type and name and defers to the identifier lookup,
        // inheriting its read lock.
        return getComponent(FragmentIdentifier.valueOf(componentType, componentName));
    }

    /**
     * Reads the provider maps without taking the lock. An unknown type or name yields null.
     */
    public RootComponentRT getProvider(RootComponent.ComponentType componentType, QName componentName) {

        Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
            this.providers.get(componentType);
        // A type with a map but no entry for the name also yields null.
        if (typedProviders != null)
            return typedProviders.get(componentName);

        return null;
    }

    /**
     * Linear scan of this deployment's SCHEMA components; null when there are none or none
     * matches.
     */
    FragmentIdentifier findSchema(String targetNamespace, String propertyName) {

        readLock.lock();
        try {

            Map<FragmentIdentifier, RootComponent> schemas =
                this.componentsByType.get(RootComponent.ComponentType.SCHEMA);
            if (schemas == null)
                return null;

            // HashMap iteration order is unspecified, so when several schemas in the namespace
            // declare the property, which one is returned is not defined.
            Iterator<RootComponent> iterator = schemas.values().iterator();
            RootComponent candidate;

            while (iterator.hasNext()) {

                candidate = iterator.next();

                // Only the schema's namespace and the presence of the property decide the match.
                if (((Schema)candidate).getName().getNamespaceURI().equals(targetNamespace)) {
                    if (((Schema)candidate).getProperty(propertyName) != null) {
                        return candidate.getFragmentIdentifier();
                    }
                }
            }
        }
        finally {
            readLock.unlock();
        }

        return null;
    }

    /**
     * Same scan as the property variant, matching the namespace and then a schema component by
     * type and name.
     */
    FragmentIdentifier findSchema(String targetNamespace, SchemaComponent.Type schemaComponentType,
            String schemaComponentName) {

        readLock.lock();
        try {

            Map<FragmentIdentifier, RootComponent> schemas =
                this.componentsByType.get(RootComponent.ComponentType.SCHEMA);
            if (schemas == null)
                return null;

            Iterator<RootComponent> iterator = schemas.values().iterator();
            RootComponent candidate;

            while (iterator.hasNext()) {

                candidate = iterator.next();

                // Schemas in other namespaces are skipped before the component lookup.
                if (((Schema)candidate).getName().getNamespaceURI().equals(targetNamespace)) {
                    if (((Schema)candidate).getSchemaComponent(schemaComponentType,
                            schemaComponentName) != null) {
                        return candidate.getFragmentIdentifier();
                    }
                }
            }
        }
        finally {
            readLock.unlock();
        }

        return null;
    }

    <R extends RootComponent> R getComponent(ComponentReference<R> componentReference) {

        RootComponent.ComponentName cname = componentReference.getReferencedComponentName();
        RootComponent.ComponentType ctype = componentReference.getReferencedComponentType();

        FragmentIdentifier fid = FragmentIdentifier.valueOf(ctype, cname);

        // Looks only in this deployment, without delegation or deployment; a null result passes
        // through the cast as null.
        return componentReference.getReferencedComponentClass().cast(getComponent(fid));
    }

    /**
     * Returns an unmodifiable view of the live map, not a copy, so later changes show through and
     * iterating it after return happens outside the lock.
     */
    public synchronized Collection<RootComponent> getComponents() {

        readLock.lock();
        try {
            return Collections.unmodifiableCollection(this.components.values());
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Deploys all <code>RootComponents</code> residing within the
     * <code>ComponentDeployment</code>.
     */
    void deployComponents(org.mibetix.specification.eoa.system.System.Log log) {

        // Holds the write lock across every component's deploy, so other threads wait until the
        // whole pass ends.
        writeLock.lock();
        try {

            // An earlier error or a finished pass makes this a no-op; only load resets either
            // state.
            if (this.isError || Boolean.TRUE.equals(this.componentsDeployed))
                return;

            /* Circular dependencies */
            if (this.componentsDeployed == null) {

                // Null means this method is already running for this deployment on this thread
                // (the lock is reentrant), so it was re-entered while components were being
                // deployed. The thread's current reference names whoever triggered the re-entry.
                log.error(LINE_BREAK + "Deployment " + getRef() +
                        " is circularly referenced by " + CurrentReference.getCurrentReference());
                this.isError = true;
                return;
            }

            // Null marks the pass as in progress, which is the state the check above detects; it
            // stays null if a component fails below.
            this.componentsDeployed = null;

            // Deployment stops at the first failing component; components after it in iteration
            // order are not deployed.
            for (RootComponent component : this.components.values()) {
                try {
                    component.deploy((ComponentContext)this.deploymentContext);
                }
                catch (Throwable th) {

                    // A DeploymentException contributes only its message; anything else is logged
                    // with its full stack trace.
                    String errorMessage = null;
                    if (th instanceof DeploymentException) {
                       errorMessage = th.getMessage();
                    }
                    else {
                        StringBuilder sb = new StringBuilder();
                        try {
                            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
                            th.printStackTrace(new PrintStream(baos, true, "UTF-8"));
                            sb.append(LINE_BREAK);
                            sb.append(new String(baos.toByteArray(), "UTF-8"));
                        }
                        catch (Exception exception) {
                            sb.append(th.toString());
                        }
                        errorMessage = sb.toString();
                    }

                    log.error(LINE_BREAK + "Error deploying deployment " +
                            getRef() + ". " + LINE_BREAK + errorMessage);
                    // The error is logged and recorded, not thrown, so callers must check isError
                    // after calling.
                    this.isError = true;
                    return;
                }
            }

            // Set to the TRUE constant so that the identity comparison in findReferencedComponent
            // matches.
            this.componentsDeployed = Boolean.TRUE;
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Deploys all runtime providers residing within the
     * <code>ComponentDeployment</code> and initializes those which are
     * <code>ManageableExtensions</code>.
     */
    void deployProviders(org.mibetix.specification.eoa.system.System.Log log,
            Set<ManagementContext> managementContexts) {

        // Runs in two passes under the write lock: first deploy every provider, then init every
        // ManageableExtension with the given management contexts.
        writeLock.lock();
        try {

            // Unboxes providersDeployed, which holds only FALSE or TRUE, so the unboxing never
            // meets null.
            if (this.providersDeployed || this.isError)
                return;

            // First pass: the first failing deploy ends the method with the error logged and
            // isError set.
            Iterator<Map<RootComponent.ComponentName, RootComponentRT>> it =
                this.providers.values().iterator();
            while (it.hasNext()) {
                Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
                    it.next();

                Iterator<RootComponentRT> providerIt = typedProviders.values().iterator();
                while (providerIt.hasNext()) {

                    RootComponentRT runtimeProvider = providerIt.next();
    
                    try {
                        // Each provider is deployed with this deployment's context, including
                        // default providers created during load.
                        runtimeProvider.deploy((ComponentContext)this.deploymentContext);
                    }
                    catch (Throwable e) {

                        Throwable th = e;
                        StringBuilder sb = new StringBuilder();

                        // For a DeploymentException the messages of the whole cause chain are
                        // joined, for example "bad schema", then a line break, then "Caused by:
                        // file missing".
                        if (th instanceof DeploymentException) {

                           sb.append(th.getMessage());
                           while (th.getCause() != null) {
                               th = th.getCause();
                               sb.append(LINE_BREAK);
                               sb.append("Caused by: ");
                               sb.append(th.getMessage());
                           }
                        }
                        else {
                            // Non-DeploymentExceptions are logged as full UTF-8 stack traces,
                            // falling back to toString.
                            try {
                                ByteArrayOutputStream  baos = new ByteArrayOutputStream();
                                th.printStackTrace(new PrintStream(baos, true, "UTF-8"));
                                sb.append(LINE_BREAK);
                                sb.append(new String(baos.toByteArray(), "UTF-8"));
                            }
                            catch (Exception exception) {
                                sb.append(th.toString());
                            }
                        }

                        log.error(LINE_BREAK + "Error deploying deployment " +
                                getRef() + ". " + LINE_BREAK + sb.toString());
                        this.isError = true;
                        return;
                    }
                }
            }

            /*
             * deploy() completes on all providers before any
             * ManageableExtension is initialized.
             */
            it = this.providers.values().iterator();
            while (it.hasNext()) {
                Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
                    it.next();

                Iterator<RootComponentRT> providerIt = typedProviders.values().iterator();
                while (providerIt.hasNext()) {

                    RootComponentRT runtimeProvider = providerIt.next();

                    // Providers that are not ManageableExtensions are skipped in this pass.
                    ManageableExtension me = null;
                    if (runtimeProvider instanceof ManageableExtension)
                        me = (ManageableExtension)runtimeProvider;

                    if (me != null) {
    
                        try {
                            // Every provider in every type receives the same set of management
                            // contexts.
                            me.init(managementContexts);
                        }
                        catch (Throwable th) {

                            String errorMessage = null;
                            // An ExtensionException is logged with its toString, which includes
                            // its class name; other throwables are logged with their stack trace.
                            if (th instanceof ExtensionException) {
                               errorMessage = th.toString();
                            }
                            else {
                                StringBuilder sb = new StringBuilder();
                                try {
                                    ByteArrayOutputStream  baos = new ByteArrayOutputStream();
                                    th.printStackTrace(new PrintStream(baos, true, "UTF-8"));
                                    sb.append(LINE_BREAK);
                                    sb.append(new String(baos.toByteArray(), "UTF-8"));
                                }
                                catch (Exception exception) {
                                    sb.append(th.toString());
                                }
                                errorMessage = sb.toString();
                            }

                            log.error(LINE_BREAK + "Error deploying deployment " +
                                    getRef() + ". " + LINE_BREAK + errorMessage);
                            this.isError = true;
                            return;
                        }
                    }
                }
            }

            // Not reached when any deploy or init fails, so the flag stays FALSE.
            this.providersDeployed = Boolean.TRUE;
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Runs modelOperationStyles once per load, and only on Interface components.
     */
    void modelOperationStyles(org.mibetix.specification.eoa.system.System.Log log) {

        writeLock.lock();
        try {

            // Unboxes operationStylesModeled, which holds only FALSE or TRUE.
            if (this.operationStylesModeled || this.isError)
                return;

            for (RootComponent component : this.components.values()) {

                // Other component types are passed over.
                if (component instanceof Interface) {
                    try {
                        component.modelOperationStyles();
                    }
                    catch (Throwable th) {

                        String errorMessage = null;
                        if (th instanceof DeploymentException) {
                           errorMessage = th.getMessage();
                        }
                        else {
                            StringBuilder sb = new StringBuilder();
                            try {
                                ByteArrayOutputStream  baos = new ByteArrayOutputStream();
                                th.printStackTrace(new PrintStream(baos, true, "UTF-8"));
                                sb.append(LINE_BREAK);
                                sb.append(new String(baos.toByteArray(), "UTF-8"));
                            }
                            catch (Exception exception) {
                                sb.append(th.toString());
                            }
                            errorMessage = sb.toString();
                        }

                        log.error(LINE_BREAK + "Error deploying deployment " +
                                getRef() + ". " + LINE_BREAK + errorMessage);
                        this.isError = true;
                        return;
                    }
                }
            }

            // Not reached after a failure; the error stays recorded through isError.
            this.operationStylesModeled = Boolean.TRUE;
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Unloads the <code>ComponentDeployment</code>, destroying its
     * manageable runtime providers.
     */
    void unload() throws DeploymentException {

        // Does not clear the maps or the flags, so a later load is what resets them.
        writeLock.lock();
        try {

            Iterator<Map<RootComponent.ComponentName, RootComponentRT>> it =
                this.providers.values().iterator();
            while (it.hasNext()) {

                Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
                    it.next();

                Iterator providerIt = typedProviders.values().iterator();
                while (providerIt.hasNext()) {

                    Object runtimeProvider = providerIt.next();

                    // Only ManageableExtensions are destroyed; other providers, including
                    // ExecutableExtensions that are not manageable, are left as they are.
                    if (!(runtimeProvider instanceof ManageableExtension))
                        continue;

                    /* Check for non-suspended ExecutableExtensions */
                    if (runtimeProvider instanceof ExecutableExtension) {
                        // A running ExecutableExtension stops the unload with an exception;
                        // providers already destroyed earlier in the loop stay destroyed.
                        if (!((ExecutableExtension)runtimeProvider).isSuspended()) {

                            String message = "Error unloading component deployment " +
                                getRef() + ". Runtime provider " +
                                ((RootComponentRT)runtimeProvider).getFragmentIdentifier() +
                                " MUST be suspended before corresponding RootComponent" +
                                " definition can be unloaded.";

                            throw new DeploymentException(message);
                        }
                    }

                    // Any throwable from destroy ends the unload as a DeploymentException naming
                    // the provider.
                    try {
                        ((ManageableExtension)runtimeProvider).destroy();
                    }
                    catch (Throwable th) {

                        throw new DeploymentException("Caught throwable thrown " +
                            "by manageable extension " +
                            ((RootComponentRT)runtimeProvider).getName() +
                            " when attempting to destroy extension. " + th);
                    }
                }
            }

            // Only asks the JVM for a garbage collection; it is not guaranteed to run.
            System.gc();
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Called by load while it holds the write lock. Component definitions are read first, so that
     * the provider definitions that follow can be linked to them, and default providers are
     * assigned last.
     */
    @SuppressWarnings("unchecked")
    protected void parseDescriptorElement(String descriptorPath, Element descriptorElement,
            org.mibetix.specification.eoa.system.System.Log log) throws DeploymentException {

        /*
         * Process component definitions
         */

        Element componentsElement = getChildElement(descriptorElement,
                new QName("http://mibetix.org/specification/eoa/1.0/deployment", "components"));
        // A descriptor without a components element reads no definitions here.
        if (componentsElement != null) {

            // The wildcard QName passed to getChildElements selects every child element, whatever
            // its namespace.
            List<Element> definitions = getChildElements(componentsElement, new QName("*", "*"));
            for (Element definition : definitions) {

                String ns = definition.getNamespaceURI();

                // The namespace of each definition element selects the IDLFactory; a namespace
                // with no factory aborts the load.
                IDLFactory idlFactory = SystemContext.getContext().getSystem().getIDLFactory(ns);
                if (idlFactory == null) {
                    throw new DeploymentException("IDLFactory '" + ns + "' is undefined.");
                }

                // Each definition element becomes its own DOMSource carrying the descriptor path
                // as system id.
                DOMSource source = new DOMSource( definition, descriptorPath );
                IDLDocument idlDocument = null;
                try {
                    idlDocument = idlFactory.readIDL((ComponentContext)this.deploymentContext, source);
                }
                catch (IDLException we) {
                    throw new DeploymentException("Error reading component definitions. " + we.getMessage());
                }

                // readComponents receives the IDLDocument produced for this element only.
                idlFactory.readComponents((ComponentContext)this.deploymentContext, idlDocument);
            }
        }

        /*
         * Process runtime provider definitions
         */

        Element providersElement = getChildElement(descriptorElement,
                new QName("http://mibetix.org/specification/eoa/1.0/deployment", "providers"));
        if (providersElement != null) {

            // Each child element of providers is one provider definition.
            List<Element> definitions = getChildElements(providersElement, new QName("*", "*"));
            for (Element definition : definitions) {

                // The local name is lower-cased, so for example "Schema" and "SCHEMA" both select
                // SCHEMA.
                String localName = definition.getLocalName().toLowerCase();
                RootComponent.ComponentType componentType = null;
                if (localName.equals("message")) {
                    componentType = RootComponent.ComponentType.MESSAGE;
                }
                else if (localName.equals("schema")) {
                    componentType = RootComponent.ComponentType.SCHEMA;
                }
                else if (localName.equals("binding")) {
                    componentType = RootComponent.ComponentType.BINDING;
                }
                else if (localName.equals("application")) {
                    componentType = RootComponent.ComponentType.APPLICATION;
                }
                else if (localName.equals("policy")) {
                    componentType = RootComponent.ComponentType.POLICY;
                }
                else if (localName.equals("engine")) {
                    componentType = RootComponent.ComponentType.ENGINE;
                }

                // Any other local name, for example "service", aborts the load.
                if (componentType == null) {
                    throw new DeploymentException("Provider definition for " +
                        new QName(definition.getNamespaceURI(),
                            definition.getLocalName()) +
                        " is invalid. By convention, local name of element must be one of" +
                        " 'message', 'schema', 'binding', 'application'," +
                        " 'policy', or 'engine'");
                }

                /* If transitive deployment, don't load runtime definitions for engine or application */
                if (this.isTransitive) {

                    // A transitive deployment skips engine and application providers entirely,
                    // with only a debug message.
                    if (componentType == RootComponent.ComponentType.ENGINE) {
                        if (log.isDebugEnabled())
                            log.debug("not loading runtime engine definition for transitive deployment " + getRef());
                        continue;
                    }
                    else if (componentType == RootComponent.ComponentType.APPLICATION) {
                        if (log.isDebugEnabled())
                            log.debug("not loading runtime application definition for transitive deployment " + getRef());
                        continue;
                    }
                    else if (componentType == RootComponent.ComponentType.MESSAGE) {

                        // DOM getAttribute returns an empty string for an absent attribute, so
                        // both null and empty are rejected.
                        String prefixedName = definition.getAttribute("name");
                        if (prefixedName == null || prefixedName.equals("")) {
                            throw new DeploymentException("Provider definition for " +
                                new QName(definition.getNamespaceURI(),
                                    definition.getLocalName()) +
                                " is invalid. By convention, element" +
                                " must define 'name' attribute which identifes name of message.");
                        }

                        // The component name is built from the definition element and its prefixed
                        // name attribute.
                        QName name =
                            RootComponent.ComponentName.valueOf(definition, prefixedName);

                        /* Skip messages not defined within this deployment */
                        if (getComponent(componentType, name) == null) {
                            if (log.isDebugEnabled())
                                log.debug("not loading runtime message definition for transitive deployment " + getRef());
                            continue;
                        }
                    }
                }

                // The provider element's namespace selects the ProviderReader; there is none for
                // an unknown namespace.
                String pns = definition.getNamespaceURI();
                ProviderReader<?> providerReader = SystemContext.getContext().getSystem().getProviderReader(pns);
                if (providerReader == null) {
                    throw new DeploymentException("ProviderReader for namespace '" + pns + "' is undefined.");
                }

                DOMSource source = new DOMSource( definition, descriptorPath );
                // One element may yield several providers; each must be a RootComponentRT.
                Set<?> defs = providerReader.readProviders((ComponentContext)this.deploymentContext, source);

                Iterator it = defs.iterator();
                while (it.hasNext()) {

                    // The cast throws ClassCastException if the reader returns anything else.
                    RootComponentRT provider = (RootComponentRT)it.next();

                    /*
                     * Validate provisos of an application definition
                     */

                    if (provider instanceof ApplicationRT) {

                        // Application providers must supply a name, type, fragment identifier,
                        // extension type, application references and extension factory; the first
                        // null aborts the load.
                        if (provider.getName() == null)
                            throw new DeploymentException("Application provider returned null componentName");

                        if (provider.getComponentType() == null)
                            throw new DeploymentException("Application provider returned null componentType");
            
                        if (provider.getFragmentIdentifier() == null)
                            throw new DeploymentException("Application provider returned null fragmentIdentifier");

                        if (((ApplicationRT)provider).getExtensionType() == null)
                            throw new DeploymentException("Application provider returned null extension type");

                        if (((ApplicationRT)provider).getApplicationReferences() == null)
                            throw new DeploymentException("Application provider returned null application refs");

                        if (((ApplicationRT)provider).getExtensionFactory() == null)
                            throw new DeploymentException("Application provider returned null factory.");
                    }

                    RootComponent.ComponentName componentName = provider.getName();
    
                    // The type the provider reports must match the type implied by the element's
                    // local name.
                    if (provider.getComponentType() != componentType) {
                        throw new DeploymentException("Runtime definition for built-in component " +
                            componentName + ", specifies componentType " + provider.getComponentType() +
                            ". Expected " + componentType);
                    }
    
                    // The built-in components namespace is reserved for
                    // BuiltInComponentsDeployment, so no other deployment can supply those
                    // providers.
                    if (componentName.getNamespaceURI().equals("http://mibetix.org/specification/eoa/component") &&
                            !(this instanceof ClasspathDeployment.BuiltInComponentsDeployment)) {
                        throw new DeploymentException("Runtime definition for built-in component " +
                                componentName + ", cannot be overridden.");
                    }

                    // The per-type map is created on the first provider of that type.
                    Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
                        this.providers.get(componentType);
                    if (typedProviders == null) {
                        typedProviders = new HashMap<RootComponent.ComponentName, RootComponentRT>();
                        this.providers.put(componentType, typedProviders);
                    }

                    // Unlike addProvider, a second definition under the same name is always an
                    // error, even when equal.
                    if (typedProviders.get(componentName) != null) {
                        throw new DeploymentException("Duplicate definition for Runtime provider " +
                            provider.getFragmentIdentifier() + " defined within deployment " + getRef() + ".");
                    }

                    /*
                     * Only one application and one engine provider per deployment
                     */
                    if (componentType == RootComponent.ComponentType.APPLICATION &&
                            typedProviders.size() != 0) {
                        // The duplicate check above already ran, so a non-empty map means another
                        // name is present; for example a second application provider named
                        // differently finds size 1 and is rejected.
                        throw new DeploymentException("More than one runtime application provider defined " +
                            "within deployment " + getRef() + ".");
                    }
                    if (componentType == RootComponent.ComponentType.ENGINE &&
                            typedProviders.size() != 0) {
                        throw new DeploymentException("More than one runtime engine provider defined " +
                            "within deployment " + getRef() + ".");
                    }

                    // Stored before the checks below, so a failing check leaves it in the map
                    // until the next load clears it.
                    typedProviders.put(componentName, provider);

                    // The component must be registered by now, either from the components section
                    // or by an earlier provider.
                    RootComponent rootComponent = getComponent(componentType, componentName);

                    /* Non-singleton providers don't require a definition */
                    if (provider instanceof RootComponentRT.SingletonRT) {

                        // A missing component is allowed only for a SchemaDocument, which builds
                        // its Schema itself.
                        if (rootComponent == null) {

                            /* A SchemaDocument builds its own Schema component */
                            if (provider instanceof SchemaDocument) {

                                // The document's own extension factory is cast to SchemaFactory to
                                // build the Schema.
                                ExtensionFactory xf = ((SchemaDocument)provider).getExtensionFactory();
                                rootComponent = ((SchemaFactory)xf).buildSchema(this, 
                                    (SchemaDocument)provider);
                                // addComponent takes the write lock again, which the reentrant
                                // lock allows because load already holds it.
                                addComponent(rootComponent);
                            }
                            else {
                                throw new DeploymentException("Error loading runtime provider definition " +
                                    provider.getFragmentIdentifier() +
                                    ". Definition for corresponding RootComponent " + componentName +
                                    " is undefined.");
                            }
                        }

                        // A component that cannot take a runtime provider aborts the load.
                        if (!(rootComponent instanceof RootComponent.RuntimeProvidable))
                            throw new DeploymentException("Provider definition defined for " +
                                rootComponent.getFragmentIdentifier() + ", but RootComponent not RuntimeProvidable");

                        rootComponent.setRuntimeProvider(provider);
                    }
                    else if (rootComponent != null) {
                        // A non-singleton provider whose component is not defined is kept in the
                        // map without being linked to anything.
                        rootComponent.setRuntimeProvider(provider);
                    }
                }
            }
        }

        /*
         * For each RuntimeProvidable RootComponent without a provider,
         * assign a default RuntimeProvider.
         */
        Iterator<RootComponent> componentsIt = getComponents().iterator();
        // Only RuntimeProvidable components that still have no provider are considered.
        while (componentsIt.hasNext()) {

            Object component = componentsIt.next();
            if (!(component instanceof RootComponent.RuntimeProvidable))
                continue;

            RootComponent.RuntimeProvidable rp =
                (RootComponent.RuntimeProvidable)component;
            // Providers from the descriptor take precedence over the defaults below.
            if (((RootComponent)component).runtimeProvider != null) {
                continue;
            }

            /* Applications and engines need no runtime provider */
            if (rp instanceof Application)
                continue;
            else if (rp instanceof Engine)
                continue;
            else if (rp instanceof Schema)
                throw new DeploymentException("Runtime provider for Schema component " +
                    ((RootComponent)component).getFragmentIdentifier() + " is undefined.");
            else if (rp instanceof Policy)
                throw new DeploymentException("Runtime provider for Policy component " +
                    ((RootComponent)component).getFragmentIdentifier() + " is undefined.");

            // Bindings get a default provider from the first registered BindingFactory whose
            // binding type equals the component's.
            if (rp instanceof Binding) {
                // The match is by exact string equality on the binding type.
                String bt = ((Binding)rp).getBindingType();
                BindingFactory bf = null;
                Iterator<BindingFactory> bit =
                    SystemContext.getContext().getSystem().getBindingFactories().iterator();
                while (bit.hasNext()) {
                    BindingFactory candidate = bit.next();
                    // The first match wins; later factories of the same type are ignored.
                    if (candidate.getBindingType().equals(bt)) {
                        bf = candidate;
                        break;
                    }
                }
                if (bf == null) {
                    throw new DeploymentException("Factory which generates Bindings of wsdl type " +
                        bt + " is undefined.");
                }
                // The default binding is registered through internalAddProvider, which rejects a
                // name already present for its type.
                BindingRT dp = bf.createDefaultBinding(
                        (ComponentContext)this.deploymentContext, (Binding)rp);
                this.internalAddProvider(dp);
                ((RootComponent)component).setRuntimeProvider(dp);
            }
            // Interface messages reuse a MESSAGE provider of the same name when one was defined;
            // otherwise one is created from the system's default message factory.
            if (rp instanceof InterfaceMessage) {
                InterfaceMessage am = (InterfaceMessage)rp;
                MessageFactory mf = null;
                // A MESSAGE provider defined in the descriptor under the same name is shared, not
                // duplicated.
                Message dp = (Message)getProvider(RootComponent.ComponentType.MESSAGE, am.getName());
                if (dp == null) {
                    mf = SystemContext.getContext().getSystem().getDefaultMessageFactory();
                    if (mf == null) {
                        throw new DeploymentException("'default' message factory is undefined");
                    }
                    // Only a newly created default message is registered; a reused one is already
                    // in the map.
                    dp = mf.createDefaultMessage(am);
                    this.internalAddProvider(dp);
                }
                ((RootComponent)component).setRuntimeProvider(dp);
            }
        }
    }

    @Override
    public String toString() {
        // The ref string identifies the deployment in the log messages built from toString.
        return this.getRef();
    }

    /**
     * Per-thread record of the reference being resolved, set by findReferencedComponent and read
     * when a circular deployment is logged.
     */
    public static class CurrentReference {

        /**
         * The anonymous subclass does not override initialValue, so a thread that has never set a
         * value reads null.
         */
        private static final ThreadLocal<String> currentReference =
            new ThreadLocal<String>() {};

        public static String getCurrentReference() {
            return currentReference.get();
        }

        public static void setCurrentReference(String referenceKey) {
            currentReference.set(referenceKey);
        }
    }

    /**
     * Unchecked, so addComponent can throw it without declaring it; load turns it into a
     * DeploymentException that carries only its message.
     */
    public static class DefinitionMismatchException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public DefinitionMismatchException() {
            super();
        }

        public DefinitionMismatchException(String message) {
            super(message);
        }
    }

    /**
     * Used while load holds the write lock, so it takes no lock itself. Unlike addProvider, it
     * does not check for SingletonRT or for a defined component.
     */
    private void internalAddProvider(RootComponentRT runtimeProvider) throws DeploymentException {

        RootComponent.ComponentName cn = runtimeProvider.getName();
        RootComponent.ComponentType ct = runtimeProvider.getComponentType();

        Map<RootComponent.ComponentName, RootComponentRT> typedProviders =
            this.providers.get(ct);
        if (typedProviders == null) {
            typedProviders = new HashMap<RootComponent.ComponentName, RootComponentRT>();
            this.providers.put(ct, typedProviders);
        }

        // Any provider already stored under the name, equal or not, is rejected.
        if (typedProviders.get(cn) != null) {
            throw new DeploymentException("Definition for runtime provider " +
                runtimeProvider.getFragmentIdentifier() + " already defined.");
        }

        typedProviders.put(cn, runtimeProvider);
    }
}
