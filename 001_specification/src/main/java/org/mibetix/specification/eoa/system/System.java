package org.mibetix.specification.eoa.system;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.SystemDependencies;
import org.mibetix.specification.eoa.component.ComponentDeployment;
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
import org.mibetix.specification.eoa.system.container.Container;
import org.mibetix.specification.eoa.system.server.Server;

/**
 * The <code>System</code> interface provides methods
 * which allow access to the system component model, and a collection of
 * functional extensions useful for System component implementations.
 *
 */
public interface System
{

    /**
     * Returns the system reference.
     *
     * @return The system reference.
     */
    public String getRef();

    /**
     * @return system dependencies.
     */
    public SystemDependencies getSystemDependencies();

    /**
     * Returns the system temporary directory.
     *
     * @return the system temporary directory.
     */
    public File getSystemTmpDir();

    /**
     * Returns the system data directory.
     *
     * @return system data directory.
     */
    public File getSystemVarDir();

    /**
     * Returns the system configuration directory.
     *
     * @return system configuration directory.
     */
    public File getSystemEtcDir();

    /**
     * Returns the system container
     *
     * @return system container
     */
    public Container getContainer();

    /**
     * Returns the system server
     *
     * @return system server
     */
    public Server getServer();

    /**
     * Return the set of management contexts registered with this system.
     *
     * @return the set of management contexts registered with this system.
     */
    public Set<ManagementContext> getManagementContexts();

    /**
     * Returns the system component at the given reference.
     *
     * @param ref the component fragment identifier.
     * @return the system component at the given reference or null
     *         if the component does not exist in this scope.
     */
    public RootComponent getComponent(FragmentIdentifier ref);

    /**
     * @param name application QName
     * @return the Application component with the given QName or
     *         null if non-existent.
     */
    public Application getApplication(QName name);

    /**
     * @param name binding QName
     * @return the Binding component with the given QName or
     *         null if non-existent.
     */
    public Binding getBinding(QName name);

    /**
     * @param name Engine QName
     * @return the Engine component with the given QName or
     *         null if non-existent.
     */
    public Engine getEngine(QName name);

    /**
     * @param name Interface QName
     * @return the Interface component with the given QName or
     *         null if non-existent.
     */
    public Interface getInterface(QName name);

    /**
     * @param name message QName
     * @return the Message component with the given QName or
     *         null if non-existent.
     */
    public InterfaceMessage getMessage(QName name);

    /**
     *
     * @param name Policy QName
     * @return the Policy component with the given QName or
     *         null if non-existent.
     */
    public Policy getPolicy(QName name);

    /**
     * @param name service QName
     * @return the Service component with the given QName or
     *         null if non-existent.
     */
    public Service getService(QName name);

    /**
     * @param namespace schema QName
     * @return the Schema component with the given QName or
     *         null if non-existent.
     */
    public Schema getSchema(QName namespace);

    /**
     * Returns the component deployment with the given name.
     *
     * @param setName the component deployment name
     * @return the component deployment.
     */
    public ComponentDeployment getComponentDeployment(String setName);

    /**
     * Returns an extension factory from the container Service
     * Registry
     *
     * @param id extension factory ID
     * @return an extension factory from the container Service
     *         Registry or null.
     */
    public ExtensionFactory getExtensionFactory(String id);

    /**
     * Returns the container's list of installed extension factories.
     *
     * @return the container's list of installed extension factories.
     */
    public List<ExtensionFactory> getExtensionFactories();

    /**
     * return a service provider info reader.
     *
     * @param serviceName service name.
     * @return a service provider info reader.
     */
    public ProviderReader<?> getProviderReader(String serviceName);

    /**
     * Returns an application factory from the container Service
     * Registry
     *
     * @param id application factory ID
     * @return an application factory from the container Service
     *         Registry or null.
     */
    public ApplicationFactory getApplicationFactory(String id);

    /**
     * Returns an expression factory from the container Service
     * Registry
     *
     * @param id expression factory ID
     * @return an expression factory from the container Service
     *         Registry or null if the factory does not exist.
     */
    public ExpressionFactory getExpressionFactory(String id);

    /**
     * Returns a message factory from the container Service
     * Registry
     *
     * @param id message factory ID
     * @return a message factory from the container Service
     *         Registry or null if the factory does not exist.
     */
    public MessageFactory getMessageFactory(String id);

    /**
     * Returns the default message factory from the
     * container Service Registry.
     *
     * @return the default message factory from the container Service
     *         Registry or null if not defined.
     */
    public MessageFactory getDefaultMessageFactory();

    /**
     * Returns a binding factory from the container Service
     * Registry
     *
     * @param id binding factory ID
     * @return a binding factory from the container Service
     *         Registry or null.
     */
    public BindingFactory getBindingFactory(String id);

    /**
     * Returns the set of binding factories in the container Service
     * Registry.
     *
     * @return the set of binding factories in the container Service
     *         Registry.
     */
    public Set<BindingFactory> getBindingFactories();

    /**
     * Returns an engine factory from the container Service
     * Registry
     *
     * @param id engine factory ID
     * @return an engine factory from the container Service
     *         Registry or null.
     */
    public EngineFactory getEngineFactory(String id);

    /**
     * Returns an container factory from the container Service
     * Registry
     *
     * @param id container factory ID
     * @return an container factory from the container Service
     *         Registry or null.
     */
    public ContainerFactory getContainerFactory(String id);

    /**
     * Returns an server factory from the container Service
     * Registry
     *
     * @param id server factory ID
     * @return an server factory from the container Service
     *         Registry or null.
     */
    public ServerFactory getServerFactory(String id);

    /**
     * Returns an schema factory from the container Service
     * Registry
     *
     * @param id schema factory ID
     * @return an schema factory from the container Service
     *         Registry or null.
     */
    public SchemaFactory getSchemaFactory(String id);

    /**
     * Returns a connector factory from the container Service
     * Registry
     *
     * @param id connector configuration ID
     * @param type connector factory type
     * @return a connector factory from the container Service
     *         Registry or null.
     */
    ConnectorFactory getConnectorFactory(String id, String type);

    /**
     * Returns a policy factory from the container Service
     * Registry
     *
     * @param id policy factory ID
     * @return a policy factory from the container Service
     *         Registry or null.
     */
    PolicyFactory getPolicyFactory(String id);

    /**
     * Returns an IDL (interface description language) factory from the container Service
     * Registry.
     *
     * @param id IDL factory ID
     * @return an IDL factory from the container Service
     *         Registry or null.
     */
    IDLFactory getIDLFactory(String id);

    /**
     * Returns the set of policy factories in the container Service
     * Registry.
     *
     * @return the set of policy factories in the container Service
     *         Registry.
     */
    public Set<PolicyFactory> getPolicyFactories();

    /**
     * Returns the set of schema factories in the container Service
     * Registry.
     *
     * @return the set of schema factories in the container Service
     *         Registry.
     */
    public Set<SchemaFactory> getSchemaFactories();

    /**
     * Returns the set of management context factories in the container Service
     * Registry.
     *
     * @return the set of management context factories in the container Service
     *         Registry.
     */
    public Set<ManagementContextFactory> getManagementContextFactories();

    /**
     * Returns a feature factory from the container Service
     * Registry
     *
     * @param id feature factory ID
     * @param type feature factory type
     * @return a feature factory from the container Service
     *         Registry or null.
     */
    public FeatureFactory getFeatureFactory(String id, String type);

    /**
     * Returns a system logger.
     *
     * @param cls the class requesting a logger.
     * @return a system logger.
     */
    public Log getLog(Class<?> cls);

    /**
     * <code>Log</code> represents a system logging facility.
     */
    public interface Log {

        /**
         * Each level has a plain form and a form that also records a throwable.
         */
        public void fatal(String message);

        public void fatal(String message, Throwable throwable);

        public void debug(String message);

        public void debug(String message, Throwable throwable);

        public void trace(String message);

        public void trace(String message, Throwable throwable);

        public void info(String message);

        public void info(String message, Throwable throwable);

        public void error(String message);

        public void error(String message, Throwable throwable);

        public void warn(String message);

        public void warn(String message, Throwable throwable);

        /**
         * These checks let callers skip building a message the logger would discard.
         */
        public boolean isDebugEnabled();

        public boolean isInfoEnabled();

        public boolean isTraceEnabled();
    }


}
