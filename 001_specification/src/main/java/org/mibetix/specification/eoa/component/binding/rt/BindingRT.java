package org.mibetix.specification.eoa.component.binding.rt;

import java.io.File;
import java.util.Set;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.SystemFault;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.ext.ExecutableException;
import org.mibetix.specification.eoa.ext.ExecutableExtension;
import org.mibetix.specification.eoa.ext.binding.BindingException;
import org.mibetix.specification.eoa.ext.binding.BindingFactory;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.SystemContext;

/**
 * <p>
 * This class is the base class for all EOA Binding runtime implementations.
 * </p>
 */
public abstract class BindingRT extends ExecutableExtension implements RootComponentRT.SingletonRT<Binding> {
	

	/**
	 * Operations a binding implementation supplies; BindingRT calls each one with the factory's
	 * class loader set as the thread's context class loader.
	 */
	public interface Provider extends ExecutableExtension.Provider {
		
		void spi_init(Set<ManagementContext>managementContexts) throws BindingException;

		void spi_destroy();

		void spi_suspend() throws ExecutableException;

		void spi_resume() throws ExecutableException;

		boolean spi_isSuspended();

		void spi_validateEndpointReference(EndpointReference endpointReference) throws DeploymentException;

		Set<String> spi_getRequiredBindingFeatures();
	}

	// member variables

        /**
         * The fragmentIdentifier.
         */
        protected FragmentIdentifier fragmentIdentifier;

        /**
         * The component name.
         */
        protected RootComponent.ComponentName componentName;

        /**
         * The protocol type.
         */
        protected String protocolType;

        /**
         * The ComponentContext
         */
        protected ComponentContext componentContext;

        /**
         * Indicates if the deployment process has completed; <code>null</code> while deployment is in progress.
         */
        private Boolean isDeployed = Boolean.FALSE;

        // constructors

        /**
         * <p>
         * The <code>BindingRT</code> constructor method specifies values for its fields.
         * </p>
         *
         *
         * @param factory factory which created this binding
         * @param provider runtime implementation that actually provides the binding functionality
         * @param componentName name of this binding
         * @param protocolType protocol type
         * @param extensionEtcDir private configuration directory
         * @param extensionVarDir variable runtime directory
         */
        public BindingRT(BindingFactory factory, Provider provider, RootComponent.ComponentName componentName, String protocolType,
                        File extensionEtcDir, File extensionVarDir) {
                super(factory, provider, extensionEtcDir, extensionVarDir);
                if (componentName == null) {
                        throw new IllegalArgumentException("componentName null");
                }
                this.componentName = componentName;
                // The identifier uses the name's namespace, the EOA scheme, type "bindingRT" and
                // the local part as pointer; a local part "soap" gives pointer "soap".
                fragmentIdentifier = new FragmentIdentifier(componentName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
                                "bindingRT", componentName.getLocalPart());

                if (protocolType == null) {
                        throw new IllegalArgumentException("protocolType null");
                }
                this.protocolType = protocolType;
        }

        // interface (public) methods

        /**
         * Returns the <code>Binding</code> component of the same name from the system.
         *
         * @return the <code>Binding</code> component provided by this runtime.
         */
        public final Binding getRuntimeProvidable() {
                // Looked up from the system context on every call, not cached.
                return SystemContext.getContext().getSystem().getBinding(componentName);
        }

        /**
         * <p>
         * Initialises this <code>BindingRT</code> through its provider.
         * </p>
         *
         * @throws BindingException if there is a problem initialising the <code>BindingRT</code>.
         */
        public final void init(Set<ManagementContext>managementContexts) throws BindingException {
                // Provider code runs with the factory's class loader as the context loader, so
                // anything it loads through the context loader resolves against the extension's
                // classes.
                Thread thread = Thread.currentThread();
                ClassLoader cl = thread.getContextClassLoader();
                try {
                        thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
                        ((Provider) provider).spi_init(managementContexts);
                } finally {
                        // Restored in finally so the calling thread gets its own loader back even
                        // when the provider throws.
                        thread.setContextClassLoader(cl);
                }
        }

        /**
         * <p>
         * Destroys this <code>BindingRT</code> through its provider.
         * </p>
         */
        public final void destroy() {
                // Same class loader swap as init, restored in finally.
                Thread thread = Thread.currentThread();
                ClassLoader cl = thread.getContextClassLoader();
                try {
                        thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
                        ((Provider) provider).spi_destroy();
                } finally {
                        thread.setContextClassLoader(cl);
                }
        }

        /**
         * Temporarily suspend the execution of this <code>Executable</code>.
         *
         * @throws ExecutableException if there is a problem suspending an <code>Executable</code>.
         */
        public void suspend() throws ExecutableException {
                // Same class loader swap as init, restored in finally.
                Thread thread = Thread.currentThread();
                ClassLoader cl = thread.getContextClassLoader();
                try {
                        thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
                        ((Provider) provider).spi_suspend();
                } finally {
                        thread.setContextClassLoader(cl);
                }
        }

        /**
         * Resume the execution of this suspended <code>Executable</code>.
         *
         * @throws ExecutableException if there is a problem resuming an <code>Executable</code>.
         */
        public void resume() throws ExecutableException {
                // Same class loader swap as init, restored in finally.
                Thread thread = Thread.currentThread();
                ClassLoader cl = thread.getContextClassLoader();
                try {
                        thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
                        ((Provider) provider).spi_resume();
                } finally {
                        thread.setContextClassLoader(cl);
                }
        }

        /**
         * Has this <code>Executable</code> been suspended from executing work.
         *
         * @return true, indicates that this <code>Executable</code> is currently suspended from executing work.
         */
        public final boolean isSuspended() {
                Thread thread = Thread.currentThread();
                ClassLoader cl = thread.getContextClassLoader();
                try {
                        thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
                        // Returning inside try still runs finally, so the loader is reset after
                        // the provider's value is computed.
                        return ((Provider) provider).spi_isSuspended();
                } finally {
                        thread.setContextClassLoader(cl);
                }
        }

        /**
         * <p>
         * Returns the set of binding features that a client must understand that this <code>BindingRT</code> is
         * advertising.
         * </p>
         *
         * @return returns the set of binding features that a client must understand
         */
        public final Set<String> getRequiredBindingFeatures() {
                // Same class loader swap as init; the provider's set is returned as given.
                Thread thread = Thread.currentThread();
                ClassLoader cl = thread.getContextClassLoader();
                try {
                        thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
                        return ((Provider) provider).spi_getRequiredBindingFeatures();
                } finally {
                        thread.setContextClassLoader(cl);
                }
        }

        /**
         * <p>
         * Validates the given endpoint reference through the provider.
         * </p>
         *
         * @param endpointReference the endpoint reference to validate.
         *
         * @throws DeploymentException If the endpoint reference is invalid.
         */
        public final void validateEndpointReference(EndpointReference endpointReference) throws DeploymentException {
            // Checked before the class loader swap, so a missing provider fails without touching
            // the thread's loader.
            if (provider == null) {
                throw new IllegalStateException("provider not set.");
            }
            Thread thread = Thread.currentThread();
            ClassLoader cl = thread.getContextClassLoader();
            try {
                thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
                ((Provider) provider).spi_validateEndpointReference(endpointReference);
            } finally {
                thread.setContextClassLoader(cl);
            }
        }

        /**
         * <p>
         * Sends an action to the given endpoint.
         * </p>
         *
         * @param endpointReference the destination endpoint.
         * @param actionContext the context of the action to send.
         *
         * @throws SystemFault if a system error occurs while sending the action.
         */
        public abstract void sendAction(EndpointReference endpointReference, ActionContext actionContext)
            throws SystemFault;

        public final RootComponent.ComponentName getName() {
                return componentName;
        }

        public final RootComponent.ComponentType getComponentType() {
                return RootComponent.ComponentType.BINDING;
        }

        public final ComponentContext getComponentContext() {
                return componentContext;
        }

        public final FragmentIdentifier getFragmentIdentifier() {
                return fragmentIdentifier;
        }

        /**
         * isDeployed has three states: FALSE before deployment or after validate failed, null while
         * validate runs, TRUE after. The method is synchronized, so only re-entry from the same
         * thread can see null.
         */
        public final synchronized void deploy(ComponentContext componentContext) throws DeploymentException {
                // Null means this deploy is already under way on this thread, for example when
                // validate leads back to deploying this component.
                if (isDeployed == null) {
                        throw new DeploymentException(
                                        "Runtime component " + fragmentIdentifier + " is circularly referenced by " + ComponentDeployment.CurrentReference.getCurrentReference());
                }
                // Unboxing is safe because null was handled above. A second deploy after success
                // returns at once and keeps the first context.
                if (isDeployed == true) {
                        return;
                }
                // Marked as in progress before validate, so a circular call is reported instead of
                // recursing.
                isDeployed = null;

                // Set before validate so that validate can use getComponentContext.
                this.componentContext = componentContext;
                try {
                        validate();
                } catch (DeploymentException de) {
                        isDeployed = false;
                        throw de;
                }

                // Reached only when validate returns normally.
                isDeployed = true;
        }

        public final synchronized boolean isDeployed() {
                // False while a deploy runs, when the flag is null, and after one failed.
                return Boolean.TRUE.equals(isDeployed);
        }

        /**
         * Validates the state and configuration of this Component at deployment time.
         *
         * @throws DeploymentException If there is a problem validating the state of this Component.
         */
        protected void validate() throws DeploymentException {
        }

        /**
         * Output is the label, a line separator, then the component name.
         */
        public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append("bindingName: ");
                sb.append(System.getProperty("line.separator"));
                sb.append(componentName);
                return sb.toString();
        }

	
}
