package org.mibetix.specification.eoa.system.server;

import java.io.File;
import java.util.Set;

import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.engine.rt.FeatureModule;
import org.mibetix.specification.eoa.component.engine.rt.TransportModule;
import org.mibetix.specification.eoa.component.policy.rt.ActionPolicy;
import org.mibetix.specification.eoa.component.policy.rt.UnsupportedPolicyException;
import org.mibetix.specification.eoa.ext.feature.FeatureException;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;
import org.mibetix.specification.eoa.ext.feature.ws.transport.rt.TransportProtocolRT;

/**
 * TransportFeature creates and destroys transport modules for a transport protocol.
 * */
public abstract class TransportFeature extends Feature implements ModulableFeature {
	
	/**
	 * Cached set of supported policy vocabulary namespaces.
	 * */
	protected Set<String> policyVocabularyNamespaces;
		
	/**
	 * Creates an instance of a TransportFeature.
	 * 
	 * @param factory
	 * @param provider
	 * @param extensionEtcDir
	 * @param extensionVarDir
	 * */
	public TransportFeature(FeatureFactory factory, Provider provider,
			File extensionEtcDir, File extensionVarDir) {
		// No transport protocol is passed in; subclasses report it through getTransportProtocol.
		super(factory, provider, extensionEtcDir, extensionVarDir);
	}
	
	/**
	 * Obtains the transport protocol interface for the transport feature.
	 * 
	 * @return transport protocol class
	 * */
	public abstract Class<? extends TransportProtocolRT> getTransportProtocol();
	
	/**
	 * Creates a transport module instance for the specified endpoint action reference and
	 * policies.
	 * 
	 * @param endpointActionReference
	 * @param privatePolicy
	 * @param publicPolicy
	 * @return transport module
	 * @throws FeatureException
	 * @throws UnsupportedPolicyException
	 * */
	public TransportModule createTransportModule(EndpointActionReference endpointActionReference,
			ActionPolicy privatePolicy, ActionPolicy publicPolicy) 
		throws FeatureException, UnsupportedPolicyException {
		// check for provider
		if(provider == null) 
			throw new IllegalStateException("provider not set.");
		 
		// The caller's context loader is captured before it is replaced, so it can be restored in
		// finally.
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			// The provider builds the module under the factory's class loader, so classes it loads
			// through the context loader come from its own extension.
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			// Both policies are passed to the provider unchanged. An UnsupportedPolicyException
			// from it reaches the caller after the loader is restored.
			return ((Provider)provider).spi_createTransportModule(endpointActionReference, privatePolicy,
					publicPolicy);
		}
		finally {
			// Restoring here runs on return and on every exception alike.
			thread.setContextClassLoader(cl);
		}
	}
	
	/**
	 * Creates a default transport module.
	 * 
	 * @param endpointReference
	 * @return transport module
	 * @throws FeatureException
	 * */
	public TransportModule createDefaultTransportModule(EndpointReference endpointReference) throws FeatureException {
		// check for provider
		if(provider == null) 
			throw new IllegalStateException("provider not set");
			
		// The default module is built only from the endpoint reference, with no policies, using
		// the same loader switch.
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			// A FeatureException from the provider propagates after finally has restored the
			// caller's loader.
			return ((Provider)provider).spi_createDefaultTransportModule(endpointReference);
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
		
		// The cache holds only a non-null result. A provider that returns null is asked on every
		// call.
		if(policyVocabularyNamespaces == null) { 
			Thread thread = Thread.currentThread();
			ClassLoader cl = thread.getContextClassLoader();
			
			try {
				thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
				// Concurrent first calls may each reach the provider. The last assignment is the
				// one that stays cached.
				policyVocabularyNamespaces = ((Provider)provider).spi_getPolicyVocabularyNamespaces();
			}
			finally {
				thread.setContextClassLoader(cl);
			}	
		}
		
		// The cached set instance is returned without a copy, so callers share it.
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
		
		// The provider check comes first, so an unset provider fails before the thread's loader is
		// changed.
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			((Provider)provider).spi_destroyFeatureModule(featureModule);
		}
		finally {
			// The caller's loader is restored even when the provider's destroy throws.
			thread.setContextClassLoader(cl);
		}
	}
	
	/**
	 * The Provider interface implemented by transport feature vendors.
	 * */
	public static interface Provider extends Feature.Provider {
		
		/**
		 * Creates a transport module instance for the specified endpoint action reference and
		 * policies.
		 * 
		 * @param endpointActionReference
		 * @param privatePolicy
		 * @param publicPolicy
		 * @return transport module
		 * @throws FeatureException
		 * @throws UnsupportedPolicyException
		 * */
		public TransportModule spi_createTransportModule(EndpointActionReference endpointActionReference,
				ActionPolicy privatePolicy, ActionPolicy publicPolicy) 
			throws FeatureException, UnsupportedPolicyException;
		
		/**
		 * Creates a default transport module.
		 * 
		 * @param endpointReference
		 * @return transport module
		 * @throws FeatureException
		 * */
		public TransportModule spi_createDefaultTransportModule(EndpointReference endpointReference) throws FeatureException;
		 
		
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
