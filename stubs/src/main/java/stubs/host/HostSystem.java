/*
 * Stand-in for the runtime that hosts the library: a System that delegates factory lookups and
 * provider readers to the project's ExtensionFactoryManager, and component lookups and
 * deployments to its ComponentManager.
 */
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.Deployment;
import org.mibetix.specification.eoa.DeploymentClassLoader;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.SharedClassLoader;
import org.mibetix.specification.eoa.SystemDependencies;
import org.mibetix.specification.eoa.component.ClasspathDeployment;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.ComponentDependencies;
import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.ComponentManager;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.policy.Policy;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.component.service.Service;
import org.mibetix.specification.eoa.component.types.Schema;
import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.ext.ExtensionFactoryContext;
import org.mibetix.specification.eoa.ext.ExtensionFactoryDependencies;
import org.mibetix.specification.eoa.ext.ExtensionFactoryDeployment;
import org.mibetix.specification.eoa.ext.ExtensionFactoryManager;
import org.mibetix.specification.eoa.ext.application.ApplicationFactory;
import org.mibetix.specification.eoa.ext.binding.BindingFactory;
import org.mibetix.specification.eoa.ext.connector.ConnectorFactory;
import org.mibetix.specification.eoa.ext.container.ContainerFactory;
import org.mibetix.specification.eoa.ext.engine.EngineFactory;
import org.mibetix.specification.eoa.ext.expression.ExpressionFactory;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;
import org.mibetix.specification.eoa.ext.idl.IDLFactory;
import org.mibetix.specification.eoa.ext.management.ManagementContextFactory;
import org.mibetix.specification.eoa.ext.message.MessageFactory;
import org.mibetix.specification.eoa.ext.policy.PolicyFactory;
import org.mibetix.specification.eoa.ext.schema.SchemaFactory;
import org.mibetix.specification.eoa.ext.server.ServerFactory;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.System;
import org.mibetix.specification.eoa.system.SystemClassLoader;
import org.mibetix.specification.eoa.system.container.Container;
import org.mibetix.specification.eoa.system.server.Server;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import stubs.xml.Dom;

public class HostSystem implements System {

    private final SystemDependencies systemDependencies;
    private final SystemClassLoader systemClassLoader;
    private final SharedClassLoader sharedClassLoader;
    private final ConsoleLog log;
    private final File tmpDir;
    private final File varDir;
    private final File etcDir;
    private final ExtensionFactoryManager extensionFactoryManager;
    private final Set<ManagementContext> managementContexts = new HashSet<ManagementContext>();
    private final List<ComponentDeployment> deployments = new ArrayList<ComponentDeployment>();
    private ComponentManager componentManager;
    private Server server;
    private Container container;

    /**
     * Creates the system, its tmp, var and etc folders in a new temporary folder, and installs
     * its context.
     */
    public HostSystem(SystemDependencies systemDependencies, SystemClassLoader systemClassLoader,
            SharedClassLoader sharedClassLoader, ConsoleLog log) throws IOException {
        this.systemDependencies = systemDependencies;
        this.systemClassLoader = systemClassLoader;
        this.sharedClassLoader = sharedClassLoader;
        this.log = log;
        File home = Files.createTempDirectory("eoa-" + systemDependencies.getArtifactID()).toFile();
        tmpDir = new File(home, "tmp");
        varDir = new File(home, "var");
        etcDir = new File(home, "etc");
        tmpDir.mkdir();
        varDir.mkdir();
        etcDir.mkdir();
        extensionFactoryManager = new ExtensionFactoryManager(sharedClassLoader);
        new HostSystemContext(this, systemClassLoader);
    }

    /**
     * Deploys the extension factory unpacked in the folder, under a class loader of its own that
     * delegates to the system class loader.
     */
    public ExtensionFactoryDeployment deployFactory(String groupId, String artifactId, String version,
            String extension, File folder) throws DeploymentException {
        ExtensionFactoryDeployment deployment = new ExtensionFactoryDeployment(groupId, artifactId, version,
            extension, folder, new ExtensionFactoryDependencies());
        extensionFactoryManager.deploy(new ExtensionFactoryContext(deployment,
            new DeploymentClassLoader(deployment.getRef(), urls(folder), systemClassLoader)));
        return deployment;
    }

    /**
     * Creates and initializes a management context through each deployed management context
     * factory, then the server and the container through the server and container factories
     * deployed first, from their elements of the settings, and initializes them with the
     * management contexts.
     */
    public void configure(File settings) throws Exception {
        for (ManagementContextFactory factory : extensionFactoryManager.getManagementContextFactories()) {
            ManagementContext context = factory.createManagementContext();
            context.init();
            managementContexts.add(context);
        }
        InputSource source = new InputSource(settings.toURI().toString());
        Element root = new Deployment.DescriptorParser().parse(source).getDocumentElement();
        for (ExtensionFactory factory : extensionFactoryManager.getExtensionFactories()) {
            Element element = Dom.childInNamespace(root, factory.getExtensionType());
            if (factory instanceof ServerFactory && server == null && element != null) {
                server = ((ServerFactory)factory).createServer(new DOMSource(element, source.getSystemId()));
                server.init(managementContexts);
            } else if (factory instanceof ContainerFactory && container == null && element != null) {
                container = ((ContainerFactory)factory).createContainer(new DOMSource(element, source.getSystemId()));
                container.init(managementContexts);
            }
        }
    }

    /**
     * Suspends and stops the component deployments, destroys the server and the container, then
     * finalizes and destroys the management contexts.
     */
    public void stop() throws Exception {
        componentManager.suspendAll();
        componentManager.stop();
        if (server != null) server.destroy();
        if (container != null) container.destroy();
        for (ManagementContext context : managementContexts) {
            context.finalize();
            context.destroy();
        }
    }

    /**
     * Starts the component manager with the built-in components inserted.
     */
    public void startComponentManager() {
        componentManager = new ComponentManager(log, sharedClassLoader, managementContexts);
        ClasspathDeployment deployment = new ClasspathDeployment.BuiltInComponentsDeployment(systemClassLoader);
        insert(deployment, new URL[0]);
    }

    /**
     * Inserts the component deployment unpacked in the folder, under a class loader of its own.
     */
    public ComponentDeployment insertComponents(String groupId, String artifactId, String version, File folder) {
        ComponentDeployment deployment = new ComponentDeployment(groupId, artifactId, version, "eoa-component",
            folder, new ComponentDependencies(), false);
        insert(deployment, urls(folder));
        return deployment;
    }

    private void insert(ComponentDeployment deployment, URL[] urls) {
        componentManager.insert(new ComponentContext(deployment,
            new DeploymentClassLoader(deployment.getRef(), urls, systemClassLoader)));
        deployments.add(deployment);
    }

    private static URL[] urls(File folder) {
        try {
            return new URL[] { folder.toURI().toURL() };
        } catch (MalformedURLException me) {
            throw new IllegalArgumentException(me);
        }
    }

    /**
     * The component deployments inserted, in the order they were, whether they still stand or
     * not.
     */
    public List<ComponentDeployment> getDeployments() {
        return deployments;
    }

    public ComponentManager getComponentManager() {
        return componentManager;
    }

    public ConsoleLog getConsoleLog() {
        return log;
    }

    public String getRef() {
        return systemDependencies.getOrganizationID() + "/" + systemDependencies.getArtifactID() + "/"
            + systemDependencies.getVersion();
    }

    public SystemDependencies getSystemDependencies() { return systemDependencies; }

    public File getSystemTmpDir() { return tmpDir; }

    public File getSystemVarDir() { return varDir; }

    public File getSystemEtcDir() { return etcDir; }

    public Container getContainer() { return container; }

    public Server getServer() { return server; }

    public Set<ManagementContext> getManagementContexts() { return managementContexts; }

    public RootComponent getComponent(FragmentIdentifier ref) { return componentManager.getComponent(ref); }

    private RootComponent component(RootComponent.ComponentType type, QName name) {
        return componentManager.getComponent(type, name);
    }

    public Application getApplication(QName name) {
        return (Application)component(RootComponent.ComponentType.APPLICATION, name);
    }

    public Binding getBinding(QName name) { return (Binding)component(RootComponent.ComponentType.BINDING, name); }

    public Engine getEngine(QName name) { return (Engine)component(RootComponent.ComponentType.ENGINE, name); }

    public Interface getInterface(QName name) {
        return (Interface)component(RootComponent.ComponentType.INTERFACE, name);
    }

    public InterfaceMessage getMessage(QName name) {
        return (InterfaceMessage)component(RootComponent.ComponentType.MESSAGE, name);
    }

    public Policy getPolicy(QName name) { return (Policy)component(RootComponent.ComponentType.POLICY, name); }

    public Service getService(QName name) { return (Service)component(RootComponent.ComponentType.SERVICE, name); }

    public Schema getSchema(QName name) { return (Schema)component(RootComponent.ComponentType.SCHEMA, name); }

    public ComponentDeployment getComponentDeployment(String setName) {
        return componentManager.getComponentDeployment(setName);
    }

    public ExtensionFactory getExtensionFactory(String id) { return extensionFactoryManager.getExtensionFactory(id); }

    public List<ExtensionFactory> getExtensionFactories() { return extensionFactoryManager.getExtensionFactories(); }

    public ProviderReader<?> getProviderReader(String serviceName) {
        return extensionFactoryManager.getProviderReader(serviceName);
    }

    public ApplicationFactory getApplicationFactory(String id) {
        return extensionFactoryManager.getApplicationFactory(id);
    }

    public ExpressionFactory getExpressionFactory(String id) {
        return extensionFactoryManager.getExpressionFactory(id);
    }

    public MessageFactory getMessageFactory(String id) { return extensionFactoryManager.getMessageFactory(id); }

    /**
     * The message factory deployed first.
     */
    public MessageFactory getDefaultMessageFactory() {
        for (ExtensionFactory factory : extensionFactoryManager.getExtensionFactories()) {
            if (factory instanceof MessageFactory) return (MessageFactory)factory;
        }
        return null;
    }

    public BindingFactory getBindingFactory(String id) { return extensionFactoryManager.getBindingFactory(id); }

    public Set<BindingFactory> getBindingFactories() { return extensionFactoryManager.getBindingFactories(); }

    public EngineFactory getEngineFactory(String id) { return extensionFactoryManager.getEngineFactory(id); }

    public ContainerFactory getContainerFactory(String id) { return extensionFactoryManager.getContainerFactory(id); }

    public ServerFactory getServerFactory(String id) { return extensionFactoryManager.getServerFactory(id); }

    public SchemaFactory getSchemaFactory(String id) { return extensionFactoryManager.getSchemaFactory(id); }

    public ConnectorFactory getConnectorFactory(String id, String type) {
        return extensionFactoryManager.getConnectorFactory(id, type);
    }

    public PolicyFactory getPolicyFactory(String id) { return extensionFactoryManager.getPolicyFactory(id); }

    public IDLFactory getIDLFactory(String id) { return extensionFactoryManager.getIDLFactory(id); }

    public Set<PolicyFactory> getPolicyFactories() { return extensionFactoryManager.getPolicyFactories(); }

    public Set<SchemaFactory> getSchemaFactories() { return extensionFactoryManager.getSchemaFactories(); }

    public Set<ManagementContextFactory> getManagementContextFactories() {
        return extensionFactoryManager.getManagementContextFactories();
    }

    public FeatureFactory getFeatureFactory(String id, String type) {
        return extensionFactoryManager.getFeatureFactory(id, type);
    }

    public Log getLog(Class<?> cls) { return log; }
}
