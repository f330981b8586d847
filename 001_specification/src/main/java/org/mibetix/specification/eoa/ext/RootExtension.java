/*
 * Root extensions head a hierarchy and report an extension type. AbstractRootExtension takes that
 * type from its factory and registers itself with its provider as consumer.
 */
package org.mibetix.specification.eoa.ext;

/**
 * An extension at the top of an extension hierarchy, created by an
 * ExtensionFactory.
 */
public interface RootExtension
extends Extension {
	
	public String getExtensionType ();

	
	public static interface Provider
	extends Extension.Provider{

	}

	public static abstract class AbstractRootExtension
	implements RootExtension {

		protected String extensionType;
		protected ExtensionFactory factory;
		protected Provider provider;
		
		public AbstractRootExtension(
				ExtensionFactory factory,
				Provider provider) {

			if (factory == null) {
				throw new IllegalArgumentException ("extensionFactory null");
			}
			
			this.factory = factory;
			
			// Read once here, so getExtensionType keeps the value the factory reported at
			// construction.
			extensionType = factory.getExtensionType();
			
			if (provider == null) {
				throw new IllegalArgumentException ("provider not set");
			}
			
			this.provider = provider;
			// Runs inside the constructor, so the provider receives this before any subclass
			// constructor body has run.
			this.provider.spi_setConsumer(this);
		}

		@Override
		public String getExtensionType() {
			return extensionType;
		}

		@Override
		public ExtensionFactory getExtensionFactory() {
			return factory;
		}

		@Override
		public Extension.Provider getExtensionProvider() {
			return provider;
		}
	}	
	
}
