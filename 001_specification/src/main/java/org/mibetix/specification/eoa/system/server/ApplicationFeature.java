package org.mibetix.specification.eoa.system.server;

import java.io.File;
import java.util.Set;

import org.mibetix.specification.eoa.component.engine.rt.ApplicationModule;
import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.FeatureModule;
import org.mibetix.specification.eoa.component.policy.rt.ActionPolicy;
import org.mibetix.specification.eoa.component.policy.rt.UnsupportedPolicyException;
import org.mibetix.specification.eoa.ext.feature.FeatureException;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;

/**
 * ApplicationFeature creates and destroys application modules. Provider calls are made with the
 * factory class loader set as the thread context class loader.
 * */
public abstract class ApplicationFeature extends Feature implements ModulableFeature {
	
	/**
	 * Cached set of supported policy vocabulary namespaces.
	 * */
	protected Set<String> policyVocabularyNamespaces;
	
	/**
	 * Creates an instance of an ApplicationFeature.
	 * 
	 * @param factory
	 * @param provider
	 * @param extensionEtcDir
	 * @param extensionVarDir
	 * */
	public ApplicationFeature(FeatureFactory factory, Provider provider,
			File extensionEtcDir, File extensionVarDir) {
		super(factory, provider, extensionEtcDir, extensionVarDir);
	}
	
	/**
	 * Creates an application module instance for the specified endpoint action reference and
	 * private policy.
	 * 
	 * @param endpointActionReference
	 * @param privatePolicy
	 * @return application module
	 * 
	 * @throws FeatureException
	 * @throws UnsupportedPolicyException
	 * */
	public ApplicationModule createApplicationModule(EndpointActionReference endpointActionReference,
			ActionPolicy privatePolicy) throws FeatureException, UnsupportedPolicyException {
		// check for provider
		if(provider == null) 
			throw new IllegalStateException("provider not set.");
		 
		// The caller's context loader is captured before switching, so the finally block can put
		// it back.
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			// The provider runs with the factory's class loader as the thread context loader.
			// Lookups it makes through that loader resolve inside its own extension.
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			// FeatureException and UnsupportedPolicyException from the provider pass through
			// unchanged, after the loader has been restored.
			return ((Provider)provider).spi_createApplicationModules(endpointActionReference, privatePolicy);
		}
		finally {
			// Restoring in finally leaves the calling thread's loader as it was, whether the
			// provider returns or throws.
			thread.setContextClassLoader(cl);
		}	
	}
	
	/**
	 * Creates a Spring application module.
	 * 
	 * @return application module
	 * 
	 * @throws FeatureException
	 * */
	public ApplicationModule createSpringApplicationModule() throws FeatureException { 
		// check for provider
		if(provider == null) 
			throw new IllegalStateException("provider not set.");
		 
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			// The loader is switched the same way as for createApplicationModule, even though this
			// call takes no arguments.
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			return ((Provider)provider).spi_createSpringApplicationModule();
		}
		finally {
			thread.setContextClassLoader(cl);
		}	
	}
	
	/**
	 * Gets the policy vocabulary namespaces supported by this feature. The result is cached after
	 * the first call.
	 * 
	 * @return policy vocabulary namespaces
	 * */
	public Set<String> getPolicyVocabularyNamespaces() {
		// check for provider
		if(provider == null) 
			throw new IllegalStateException("provider not set.");
		 
		// The provider is asked only while the field is null. If it returns null, it is asked
		// again on every call. Concurrent first calls may each reach the provider, and the field
		// keeps whichever result is assigned last.
		if(policyVocabularyNamespaces == null) {
			Thread thread = Thread.currentThread();
			ClassLoader cl = thread.getContextClassLoader();
			
			try {
				thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
				policyVocabularyNamespaces = ((Provider)provider).spi_getPolicyVocabularyNamespaces();
			}
			finally {
				thread.setContextClassLoader(cl);
			}	
		}
		
		// The cached reference is returned as is, not copied, so every caller sees the same set
		// instance.
		return policyVocabularyNamespaces;
	}

	/**
	 * Destroys a module created by this feature instance.
	 * 
	 * @param featureModule
	 * */
	public void destroyFeatureModule(FeatureModule featureModule) {
		// check for provider
		if(provider == null) 
			throw new IllegalStateException("provider not set.");
		
		// The provider check comes before the loader switch, so an unset provider throws
		// IllegalStateException and never touches the thread's loader.
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			((Provider)provider).spi_destroyFeatureModule(featureModule);
		}
		finally {
			// A failed destroy still restores the caller's loader before the exception leaves this
			// method.
			thread.setContextClassLoader(cl);
		}
	}
	
	/**
	 * The Provider interface implemented by application feature vendors.
	 * */
	public static interface Provider extends Feature.Provider {
		
		/**
		 * Creates an application module instance for the specified endpoint action reference and
		 * private policy.
		 * 
		 * @param endpointActionReference
		 * @param privatePolicy
		 * @return application module
		 * 
		 * @throws FeatureException
		 * @throws UnsupportedPolicyException
		 * */
		public ApplicationModule spi_createApplicationModules(EndpointActionReference endpointActionReference,
				ActionPolicy privatePolicy) throws FeatureException, UnsupportedPolicyException;
		
		/**
		 * Creates a Spring application module.
		 * 
		 * @return application module
		 * 
		 * @throws FeatureException
		 * */
		public ApplicationModule spi_createSpringApplicationModule() throws FeatureException;
		 
		/**
		 * Gets the policy vocabulary namespaces supported by this feature.
		 * 
		 * @return policy vocabulary namespaces
		 * */
		public Set<String> spi_getPolicyVocabularyNamespaces();

		/**
		 * Destroys a module created by this feature instance.
		 * 
		 * @param featureModule
		 * */
		public void spi_destroyFeatureModule(FeatureModule featureModule);
	}
}
