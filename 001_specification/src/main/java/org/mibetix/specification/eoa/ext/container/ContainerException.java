/*
 * Exception for container failures. Each of its four constructors passes the message and cause
 * unchanged to ExtensionException.
 */
package org.mibetix.specification.eoa.ext.container;

import org.mibetix.specification.eoa.ext.ExtensionException;

public class ContainerException extends ExtensionException {

	private static final long serialVersionUID = 1L;

	public ContainerException() {
		super();
	}

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(Throwable t) {
		super(t);
	}

	public ContainerException(String message, Throwable t) {
		super(message, t);
	}

}
