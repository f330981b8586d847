package org.mibetix.specification.eoa.system.server;

import java.io.File;
import java.util.Set;

import org.mibetix.specification.eoa.component.engine.rt.BindingModule;
import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.FeatureModule;
import org.mibetix.specification.eoa.component.policy.rt.ActionPolicy;
import org.mibetix.specification.eoa.component.policy.rt.UnsupportedPolicyException;
import org.mibetix.specification.eoa.ext.feature.FeatureException;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;

/**
 * BindingFeature creates and destroys binding modules for a given binding type.
 * */
public abstract class BindingFeature extends Feature implements ModulableFeature {

	/**
	 * Cached set of supported policy vocabulary namespaces.
	 * */
	protected Set<String> policyVocabularyNamespaces;
	
	/**
	 * Indicates the binding type supported by this binding feature.
	 * */
	protected String bindingType;
	
	/**
	 * Cached native flag obtained from the provider.
	 * */
	protected Boolean isNative;
	
	/**
	 * Creates an instance of a BindingFeature.
	 * 
	 * @param factory
	 * @param provider
	 * @param bindingType must not be null
	 * @param extensionEtcDir
	 * @param extensionVarDir
	 * */
	public BindingFeature(FeatureFactory factory, Provider provider, String bindingType,
			File extensionEtcDir, File extensionVarDir) {
		// The base constructor must run before the binding type can be checked.
		super(factory, provider, extensionEtcDir, extensionVarDir);
		
		// A null binding type is refused, so getBindingType never returns null.
		if(bindingType == null) throw new IllegalArgumentException("bindingType null");
		this.bindingType = bindingType;
	}
	
	/**
	 * Obtains a flag indicating if this is a native binding feature. The result is cached after
	 * the first call.
	 * 
	 * @return true if native
	 * */
	public boolean isNative() {
		// check for provider
		if(provider == null) 
			throw new IllegalStateException("provider not set.");
		
		// The Boolean wrapper uses null to mean not yet asked. A cached false counts as an answer,
		// so the provider is asked at most once while no exception occurs.
		if(isNative == null) {
			Thread thread = Thread.currentThread();
			ClassLoader cl = thread.getContextClassLoader();
			
			try {
				// The provider is called under the factory's class loader, as with every other
				// provider call in this class.
				thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
				// The primitive result is boxed, so the field is non-null from here on.
				isNative = ((Provider)provider).spi_isNative(); 
			}
			finally {
				// The caller's loader comes back even if spi_isNative throws, and the field then
				// stays null for a later retry.
				thread.setContextClassLoader(cl);
			}	
		}
		
		// Unboxing here cannot fail, because either the cache was already set or it was assigned
		// just above.
		return isNative;
	}
	
	/**
	 * Obtains the binding type supported by this binding feature.
	 * 
	 * @return binding type
	 * */
	public String getBindingType() { 
		return bindingType;
	}
	
	/**
	 * Creates a binding module instance for the specified endpoint action reference and policies.
	 * 
	 * @param endpointActionReference
	 * @param privatePolicy
	 * @param publicPolicy
	 * @return binding module
	 * 
	 * @throws FeatureException
	 * @throws UnsupportedPolicyException
	 * */
	public abstract BindingModule createBindingModule(EndpointActionReference endpointActionReference, 
			ActionPolicy privatePolicy, ActionPolicy publicPolicy)
		throws FeatureException, UnsupportedPolicyException;
	
	/**
	 * Creates a default binding module.
	 * 
	 * @return binding module
	 * @throws FeatureException
	 * */
	public abstract BindingModule createDefaultBindingModule() throws FeatureException;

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
		
		// This is cached only while the provider returns a non-null set. A null result makes every
		// call reach the provider again.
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
		
		// The same set instance is handed to every caller.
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
		
		// The caller's loader is saved so the finally block can restore it after the destroy call.
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			((Provider)provider).spi_destroyFeatureModule(featureModule);
		}
		finally {
			// Restoring in finally keeps the caller's loader even when the provider's destroy
			// throws.
			thread.setContextClassLoader(cl);
		}
	}
		
	/**
	 * The Provider interface implemented by binding feature vendors.
	 * */
	public static interface Provider extends Feature.Provider {

		/**
		 * Obtains a flag indicating if this is a native binding feature.
		 * 
		 * @return true if native
		 * */
		public boolean spi_isNative();
		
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
