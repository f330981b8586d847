package org.mibetix.specification.eoa.system;

/**
 * A checked exception thrown when the system cannot be set up, such as
 * when no dependency manager provider can be created.
 *
 */
public class SystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public SystemException(String message) {
        super(message);
    }
}
