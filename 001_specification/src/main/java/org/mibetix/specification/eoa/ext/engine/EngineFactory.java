package org.mibetix.specification.eoa.ext.engine;

import org.mibetix.specification.eoa.component.engine.rt.EngineRT;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.ext.ExtensionFactory;

/**
 * The abstract base class that must be provided by any extension intending to provide an engine
 * that implements applications in the EOA container.
 * 
 * @see ProviderReader
 */

public abstract class EngineFactory extends ExtensionFactory implements ProviderReader<EngineRT> {

	/**
	 * Gets the extension factory type.
	 * 
	 * @return the extension factory type, which is {@link org.mibetix.specification.eoa.ext.ExtensionFactory.Type#ENGINE}.
	 */

	public final Type getType() {
		return Type.ENGINE;
	}

	/**
	 * Tagging interface used by container to identify factory as an extension type.
	 */

	public static interface Provider extends ExtensionFactory.Provider {

	}
}
