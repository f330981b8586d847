/*
 * Stand-in helper shared by the stand-in plug-ins: a Xerces DOM document that is a root extension
 * of the factory that made it.
 */
package stubs.xml;

import org.apache.xerces.dom.DocumentImpl;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.ext.RootExtension;

public abstract class ExtensionDocument extends DocumentImpl implements RootExtension {

    private static final long serialVersionUID = 1L;

    private final ExtensionFactory factory;
    private final transient Extension.Provider provider;

    protected ExtensionDocument(ExtensionFactory factory, Extension.Provider provider) {
        this.factory = factory;
        this.provider = provider;
        provider.spi_setConsumer(this);
    }

    public String getExtensionType() {
        return factory.getExtensionType();
    }

    public Extension.Provider getExtensionProvider() {
        return provider;
    }

    public ExtensionFactory getExtensionFactory() {
        return factory;
    }
}
