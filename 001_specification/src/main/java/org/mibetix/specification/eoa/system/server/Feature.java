package org.mibetix.specification.eoa.system.server;

import java.io.File;
import java.util.Set;

import org.mibetix.specification.eoa.ext.ManageableExtension;
import org.mibetix.specification.eoa.ext.feature.FeatureException;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;
import org.mibetix.specification.eoa.system.ManagementContext;

/**
 * Feature extensions provide optional specialized processing. Provider calls are made with the
 * factory class loader set as the thread context class loader.
 * */
public abstract class Feature extends ManageableExtension {

	/**
	 * Cached feature implementation obtained from the provider.
	 * */
	protected String impl;
	
	/**
	 * Creates a new instance of a Feature.
	 * 
	 * @param factory
	 * @param provider
	 * @param extensionEtcDir
	 * @param extensionVarDir
	 * */
	public Feature(FeatureFactory factory, Provider provider, File extensionEtcDir,
			File extensionVarDir) {
		super(factory, provider, extensionEtcDir, extensionVarDir);
	}
	
	
	/**
	 * Obtains the feature implementation from the provider. The result is cached after the first
	 * call.
	 * 
	 * @return feature implementation
	 * */
	public String getFeatureImpl() {
		// There is no provider check here. With no provider set, the call below fails with
		// NullPointerException instead of IllegalStateException. A null result is never cached, so
		// the provider is asked again on every call.
		if(impl == null) {
			Thread thread = Thread.currentThread();
			ClassLoader cl = thread.getContextClassLoader();
			
			try {
				// Provider code runs under the factory's class loader. The finally block puts the
				// caller's loader back.
				thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
				impl = ((Provider)provider).spi_getFeatureImpl();
			}
			finally {
				thread.setContextClassLoader(cl);
			}	
		}
		
		return impl;
	}
	
	@Override
	public void init(Set<ManagementContext> managementContexts) throws FeatureException {
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			// Any FeatureException from spi_init reaches the caller only after the loader has been
			// restored.
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			((Provider)provider).spi_init(managementContexts);
		}
		finally {
			thread.setContextClassLoader(cl);
		}
	}

	@Override
	public void destroy() {
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		
		try {
			// Destroy switches loaders like every other provider call, so the provider sees its
			// own factory loader during cleanup.
			thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());
			((Provider)provider).spi_destroy();
		}
		finally {
			thread.setContextClassLoader(cl);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type: ");
		sb.append(getExtensionType());
		// The platform line separator makes the text differ between operating systems.
		sb.append(System.getProperty("line.separator"));
		sb.append("impl: ");
		// This can call the provider on first use, so toString, hashCode and equals may all switch
		// the context loader.
		sb.append(getFeatureImpl());
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Hashing the same two values that equals compares keeps equal features' hashes equal. A
		// null counts as 0, so a feature with a null type and a null impl hashes to 0.
		return hashCode(getExtensionType()) +
			hashCode(getFeatureImpl());
	}
	
	@Override
	public boolean equals(Object obj) {
		// Identical references match without any provider call.
		if(obj == this) return true;
		// Any Feature subclass can equal another subclass when type and impl match.
		if(!(obj instanceof Feature))  return false;
		// Each value matches when both are null or when equals holds. Reference equality covers
		// the null case before equals is called.
		if(!((getExtensionType() == ((Feature)obj).getExtensionType()) || ((getExtensionType() != null) && (getExtensionType().equals(((Feature)obj).getExtensionType())))) 
			|| !((getFeatureImpl() == ((Feature)obj).getFeatureImpl()) || ((getFeatureImpl() != null) && (getFeatureImpl().equals(((Feature)obj).getFeatureImpl())))))
			return false;
		
		return true;
	}
	
	/*
	 * Obtains a null-safe hash code for the object.
	 * 
	 * @param object
	 * @return
	 */
	private int hashCode(Object object) {
		// Null maps to 0 so that hashCode never throws for an unset type or impl.
		return object == null ? 0 : object.hashCode();
	}
	
	/**
	 * The Provider interface implemented by feature vendors.
	 * */
	public static interface Provider extends ManageableExtension.Provider {
		
		/**
		 * Obtains the feature implementation.
		 * 
		 * @return feature implementation
		 * */
		public String spi_getFeatureImpl();
		
		/**
		 * Initializes the component.
		 * 
		 * @param managementContexts
		 * 
		 * @throws FeatureException - if unable to initialize the component
		 * */
		public void spi_init(Set<ManagementContext> managementContexts) throws FeatureException;


		/**
		 * Destroys the component.
		 * */
		public void spi_destroy();
	}
}
