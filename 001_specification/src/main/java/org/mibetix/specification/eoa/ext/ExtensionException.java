package org.mibetix.specification.eoa.ext;

/**
 * The base checked exception thrown by extensions and their factories.
 *
 */
public class ExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an ExtensionException with no detail message.
     */
    public ExtensionException() {
        super();
    }

    /**
     * Constructs an ExtensionException with the specified detail message and nested Throwable.
     *
     * @param s the detailed message.
     * @param t the nested Throwable.
     */
    public ExtensionException(String s, Throwable t) {
        super(s, t);
    }

    /**
     * Constructs an ExtensionException with the specified detail string.
     *
     * @param s the detailed message.
     */
    public ExtensionException(String s) {
        super(s);
    }

    /**
     * Constructs an ExtensionException with the specified Throwable t.
     *
     * @param t the Throwable.
     */
    public ExtensionException(Throwable t) {
        super(t);
    }

}
