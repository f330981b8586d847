package org.mibetix.specification.eoa.system;

/**
 * <code>SystemContext</code> represents the system context.
 *
 */
public abstract class SystemContext
{

    /**
     * One static context per loaded copy of this class. Subclasses assign it, and getContext reads
     * it.
     */
    protected static SystemContext systemContext;

    /**
     * Returns the current system context.  This method throws an
     * {@link IllegalStateException} if no system context
     * has been set.
     *
     * @return the current system context.
     */
    public static SystemContext getContext()
    {
        // An unset context fails here with IllegalStateException instead of returning null.
        if (systemContext == null)
        {
            throw new IllegalStateException("System has no context.");
        }
        return systemContext;
    }

    public abstract System getSystem();

    /**
     * @return the system class loader.
     */
    public abstract SystemClassLoader getSystemClassLoader();

}
