/*
 * Checked exception for binding extensions; each of its four constructors passes message and cause
 * straight to ExtensionException.
 */
package org.mibetix.specification.eoa.ext.binding;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception thrown by binding extensions.
 */
public class BindingException extends ExtensionException {

    /**
     * Fixed serialization version; changing it stops earlier serialized instances from being read.
     */
    private static final long serialVersionUID = 1L;

    public BindingException() {
        super();
    }

    public BindingException(String message) {
        super(message);
    }

    public BindingException(Throwable t) {
        super(t);
    }

    public BindingException(String message, Throwable t) {
        super(message, t);
    }

}
