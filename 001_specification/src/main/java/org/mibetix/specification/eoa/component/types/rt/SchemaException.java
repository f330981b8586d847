/*
 * Checked exception for schema extensions; each of its four constructors passes message and cause
 * straight to ExtensionException.
 */
package org.mibetix.specification.eoa.component.types.rt;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception for schema extensions.
 */
public class SchemaException extends ExtensionException {

    /**
     * Fixed serialization version; changing it stops earlier serialized instances from being read.
     */
    private static final long serialVersionUID = 1L;

    public SchemaException() {
        super();
    }

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(Throwable t) {
        super(t);
    }

    public SchemaException(String message, Throwable t) {
        super(message, t);
    }

}
