/*
 * Exception for IDL errors whose four constructors hand the message and cause straight to
 * ExtensionException, adding no state of their own.
 */
package org.mibetix.specification.eoa.ext.idl;

import org.mibetix.specification.eoa.ext.ExtensionException;

public class IDLException extends ExtensionException {

    private static final long serialVersionUID = 1L;

    public IDLException() {
        super();
    }

    public IDLException(String message, Throwable t) {
        super(message, t);
    }

    public IDLException(String message) {
        super(message);
    }

    public IDLException(Throwable t) {
        super(t);
    }

}
