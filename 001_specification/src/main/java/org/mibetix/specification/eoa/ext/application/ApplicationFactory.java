package org.mibetix.specification.eoa.ext.application;

import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.ext.ExtensionFactory;

/**
 * The abstract base class that must be provided by any extension intending to provide an application instance suitable for execution
 * in the EOA container.
 * 
 * @see ProviderReader
 */

public abstract class ApplicationFactory extends ExtensionFactory implements ProviderReader<ApplicationRT> {

	/**
	 * Gets the extension factory type.
	 * 
	 * @return the extension factory type, which is {@link org.mibetix.specification.eoa.ext.ExtensionFactory.Type#APPLICATION}
	 *         .
	 */

	public final Type getType() {
		// Declared final, so every subclass reports APPLICATION and cannot present itself to the
		// container as another extension type.
		return Type.APPLICATION;
	}

	/**
	 * Tagging interface used by container to identify factory as an extension type.
	 */

	public static interface Provider extends ExtensionFactory.Provider {

	}
}
