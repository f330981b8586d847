package org.mibetix.specification.eoa.system.container;

import org.mibetix.specification.eoa.ext.RootExtension;
import org.mibetix.specification.eoa.ext.connector.ConnectorFactory;

/**
 * Connector extensions provide a connection to a particular technology.
 * */
public abstract class Connector extends RootExtension.AbstractRootExtension {

	/**
	 * Name used to reference the connector.
	 * */
	protected String connectorName;
	
	/**
	 * Creates a new instance of a connector.
	 * 
	 * @param factory
	 * @param provider
	 * @param connectorName must not be null
	 * */
	public Connector(ConnectorFactory factory, Provider provider, String connectorName) {
		// Java requires the base constructor to run first, so a null name is rejected only after
		// the base extension has been built with the factory and provider.
		super(factory, provider);
		
		// Rejecting null here means getConnectorName never returns null.
		if(connectorName == null) 
			throw new IllegalArgumentException("connectorName null");
		
		this.connectorName = connectorName;
	}
	
	/**
	 * Obtains the name of the connector.
	 * 
	 * @return connector name
	 * */
	public String getConnectorName() {
		// This is the name a container looks connectors up by.
		return connectorName;
	}
	
	/**
	 * The Provider interface implemented by connector extension vendors.
	 * */
	public static interface Provider extends RootExtension.Provider { 

	}
}
