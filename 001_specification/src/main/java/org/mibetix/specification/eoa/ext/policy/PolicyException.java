package org.mibetix.specification.eoa.ext.policy;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception thrown when a policy cannot be read, merged or normalized.
 */
public class PolicyException extends ExtensionException {

    private static final long serialVersionUID = 1L;

    public PolicyException() {
        super();
    }

    public PolicyException(String message) {
        super(message);
    }

    public PolicyException(Throwable t) {
        super(t);
    }

    public PolicyException(String message, Throwable t) {
        super(message, t);
    }

}
