package org.mibetix.specification.eoa.ext;

/**
 * A checked exception thrown on DMI by an Executable.
 *
 */
public class ExecutableException extends ExtensionException {

    /**
     * Fixed serial version; changing it breaks reading previously serialized instances. All
     * constructors delegate to ExtensionException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a ExecutableException with no detail message.
     */
    public ExecutableException() {
    }

    /**
     * Constructs a ExecutableException with the specified detail message and nested Throwable.
     *
     * @param s the detailed message.
     * @param t the nested Throwable.
     */
    public ExecutableException(String s, Throwable t) {
        super(s, t);
    }

    /**
     * Constructs a ExecutableException with the specified detail string.
     *
     * @param s the detailed message.
     */
    public ExecutableException(String s) {
        super(s);
    }

    /**
     * Constructs a ExecutableException with the specified Throwable t.
     *
     * @param t the Throwable.
     */
    public ExecutableException(Throwable t) {
        super(t);
    }

}
