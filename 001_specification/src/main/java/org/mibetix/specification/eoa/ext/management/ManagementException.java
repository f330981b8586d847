/*
 * Checked exception for a management context that cannot be created; each of its four constructors
 * passes message and cause straight to ExtensionException.
 */
package org.mibetix.specification.eoa.ext.management;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception thrown by ManagementContextFactory.createManagementContext when a context cannot be created.
 */
public class ManagementException extends ExtensionException {

    /**
     * Fixed serialization version; changing it stops earlier serialized instances from being read.
     */
    private static final long serialVersionUID = 1L;

    public ManagementException() {
        super();
    }

    public ManagementException(String message) {
        super(message);
    }

    public ManagementException(Throwable t) {
        super(t);
    }

    public ManagementException(String message, Throwable t) {
        super(message, t);
    }

}
