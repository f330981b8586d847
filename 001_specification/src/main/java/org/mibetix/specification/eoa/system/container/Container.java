package org.mibetix.specification.eoa.system.container;

import java.io.File;
import java.util.Collection;

import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.ext.ManageableExtension;

/**
 * Container extensions manage connectors and the system data source.
 * */
public abstract class Container extends ManageableExtension {

	/**
	 * The container adds no state of its own here; factory, provider and both directories go to
	 * the manageable extension unchanged.
	 */
	public Container(ExtensionFactory factory, Provider provider, File extensionEtcDir,
			File extensionVarDir) {
		// Connector lookup and the system data source are left to subclasses.
		super(factory, provider, extensionEtcDir, extensionVarDir);
	} 

	/**
	 * Returns a connector for the name specified.
	 * 
	 * @param name
	 * @return connector
	 * */
	public abstract Connector getConnector(String name);
	
	/**
	 * Obtains all connectors managed by the container.
	 * 
	 * @return connectors
	 * */
	public abstract Collection<Connector> getConnectors();
	
	/**
	 * Returns the connector used as the system data source.
	 * 
	 * @return system data source connector
	 * */
	public abstract Connector getSystemDataSource();
	
	/**
	 * The Provider interface implemented by container extension vendors.
	 * */
	public static interface Provider extends ManageableExtension.Provider { 

	} 
}
