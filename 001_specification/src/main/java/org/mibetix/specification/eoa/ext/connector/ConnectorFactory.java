package org.mibetix.specification.eoa.ext.connector;

import java.util.Properties;

import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.system.container.ConnectionSupport;
import org.mibetix.specification.eoa.system.container.Connector;

/**
 * The abstract base class which must be provided by any extension intending to provide an connector instance suitable for execution in
 * the EOA container.
 * 
 * @see Connector
 * @see ConnectorFactory.Provider
 */

public abstract class ConnectorFactory extends ExtensionFactory {

	/**
	 * Final, so every connector factory reports CONNECTOR whatever the subclass.
	 */
	public final Type getType() {
		return Type.CONNECTOR;
	}

	/**
	 * Gets the implementation name for the connector supported by the factory.
	 * 
	 * @return the implementation name for the connector supported by the factory
	 */

	public String getConnectorImpl() {
		// The factory context supplies the class loader used below, so a call made before a
		// context is set fails here with a clear message.
		if (factoryContext == null) {
			throw new IllegalStateException("Factory has no context.");
		}
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		try {
			// The provider runs with the extension's own loader as context loader. The finally
			// block restores the caller's loader even when the provider throws.
			thread.setContextClassLoader(factoryContext.getClassLoader());
			// Assumes the provider implements ConnectorFactory.Provider; any other provider type
			// fails here with ClassCastException.
			return ((Provider) this.provider).spi_getConnectorImpl();
		}
		finally {
			thread.setContextClassLoader(cl);
		}
	}

	/**
	 * Creates a connector instance.
	 * 
	 * @param name
	 *          the connector name
	 * @param connectionSupport
	 *          the connection support instance
	 * @param properties
	 *          the connector properties
	 * @param recover
	 *          whether the connector is being recovered
	 * 
	 * @return the connector
	 * 
	 * @throws ConnectorException
	 *           if the <code>Connector</code> cannot be created
	 */

	public abstract Connector createConnector(String name, ConnectionSupport connectionSupport, Properties properties, boolean recover) throws ConnectorException;

	/**
	 * Tagging interface used by the container to identify the implementation type that provides the connector to the container.
	 */

	public static interface Provider extends ExtensionFactory.Provider {

		public String spi_getConnectorImpl();

	}
}
