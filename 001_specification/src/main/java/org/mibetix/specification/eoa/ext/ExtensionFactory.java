/*
 * ExtensionFactory is the base for factories that a concrete subclass types through getType and
 * getExtensionType. A deployment sets the provider first and then deploys the factory into a
 * context. getName needs both and calls the provider under the context's class loader. Two
 * factories are equal when their type and extension type match.
 */
package org.mibetix.specification.eoa.ext;

/**
 * Base component for an ExtensionFactory.
 *
 */
public abstract class ExtensionFactory {

    /**
     * Extension specific concrete types.
     */
    public static enum Type {

        CONTAINER, SERVER, FEATURE, SCHEMA, EXPRESSION, CONNECTOR, ENGINE, APPLICATION, MESSAGE, BINDING, POLICY, IDL, MANAGEMENT
    }
    protected ExtensionFactoryContext factoryContext;
    protected Provider provider;

    /**
     * Returns type of Extension.
     */
    public abstract Type getType();

    public abstract String getExtensionType();

    /**
     * The name of the Extension.
     */
    public String getName() {

        // Calling getName before deploy fails here, because the class loader comes from the
        // context.
        if (factoryContext == null) {
            throw new IllegalStateException("Factory has no context.");
        }

        // The thread's loader is swapped so that provider code resolving classes through the
        // context loader sees the deployment's classes; finally restores the old loader even if
        // spi_getName throws.
        Thread thread = Thread.currentThread();
        ClassLoader cl = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(factoryContext.getClassLoader());
            return provider.spi_getName();
        } finally {
            thread.setContextClassLoader(cl);
        }
    }

    /**
     * Set provider.
     * @param provider non null provider.
     */
    void setProvider(Provider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider null.");
        }
        this.provider = provider;
    }

    /**
     * get provider.
     */
    public Provider getProvider() {
        return this.provider;
    }

    /**
     * Deploys the factory into the given factory context.
     * @param factoryContext
     */
    void deploy(ExtensionFactoryContext factoryContext) {

        // The provider must be set before deploy; the context argument itself is stored without a
        // null check.
        if (provider == null) {
            throw new IllegalStateException("Factory has no provider.");
        }

        this.factoryContext = factoryContext;
    }

    /**
     * Get factory context.
     */
    public ExtensionFactoryContext getFactoryContext() {
        return factoryContext;
    }

    public interface Provider {

        String spi_getName();
    }

    /**
     * Return string representing ExtensionFactory.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("type: ");
        sb.append(getType());
        sb.append(System.getProperty("line.separator"));
        sb.append("ref: ");
        sb.append(getExtensionType());
        return sb.toString();
    }

    /**
     * An ExtensionFactory is uniquely defined by the pair type, extensionType.
     */
    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal factories hash alike; a null value
        // contributes 0.
        return hashCode(getType()) + hashCode(getExtensionType());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ExtensionFactory)) {
            return false;
        }

        // A value matches when both sides are the same reference or equal by equals(); a null on
        // only one side is a mismatch.
        if ((getType() != ((ExtensionFactory) obj).getType() && (getType() == null
                || !getType().equals(((ExtensionFactory) obj).getType())))
                || (getExtensionType() != ((ExtensionFactory) obj).getExtensionType() && (getExtensionType() == null || !getExtensionType().equals(((ExtensionFactory) obj).getExtensionType())))) {
            return false;
        }
        return true;
    }

    private int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
