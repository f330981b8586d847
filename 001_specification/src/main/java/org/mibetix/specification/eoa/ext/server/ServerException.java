/*
 * Checked exception for a server that cannot be created; each of its four constructors passes
 * message and cause straight to ExtensionException.
 */
package org.mibetix.specification.eoa.ext.server;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception thrown by ServerFactory.createServer when a server cannot be created.
 */
public class ServerException extends ExtensionException {

    /**
     * Fixed serialization version; changing it stops earlier serialized instances from being read.
     */
    private static final long serialVersionUID = 1L;

    public ServerException() {
        super();
    }

    public ServerException(String message) {
        super(message);
    }

    public ServerException(Throwable t) {
        super(t);
    }

    public ServerException(String message, Throwable t) {
        super(message, t);
    }

}
