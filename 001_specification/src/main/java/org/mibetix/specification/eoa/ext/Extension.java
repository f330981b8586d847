package org.mibetix.specification.eoa.ext;

/**
 * Base interface implemented by all component conusmers which require external
 * implementation.
 *
 */
public interface Extension {

    /**
     * Returns Extension Provider.
     */
    public Provider getExtensionProvider();

    /**
     * Returns extension factory.
     */
    public ExtensionFactory getExtensionFactory();

    /**
     * Service provider interface.
     */
    public interface Provider {
        /**
         * Set Extension.
         */
        void spi_setConsumer(Extension extension);
    }
}
