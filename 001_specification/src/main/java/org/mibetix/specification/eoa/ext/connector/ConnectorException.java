package org.mibetix.specification.eoa.ext.connector;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception thrown by ConnectorFactory.createConnector when a connector cannot be created.
 */
public class ConnectorException extends ExtensionException {

	private static final long serialVersionUID = 1L;

	public ConnectorException() {
		super();
	}

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(Throwable t) {
		super(t);
	}

	public ConnectorException(String message, Throwable t) {
		super(message, t);
	}

}
