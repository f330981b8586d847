/*
 * Runtime application module that hands message processing, its supported specification versions
 * and its relative order to a pluggable Provider. Each call into the provider runs with the
 * thread's context class loader switched to the loader of the extension factory's context. A
 * finally block puts the caller's loader back. Supported versions and relative order are fetched
 * once and cached. Navigation and the fragment identifier go through the parent, so setParent must
 * be called before them.
 */
package org.mibetix.specification.eoa.component.engine.rt;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.ext.RootExtension;
import org.mibetix.specification.eoa.system.server.Feature;

/**
 * The base class of all runtime ApplicationModules.
 * 
 */
public abstract class ApplicationModule extends RootExtension.AbstractRootExtension implements FeatureModule {

    /**
     * Built on the first getFragmentIdentifier call and reused after that.
     */
    protected FragmentIdentifier fragmentIdentifier;

    protected EndpointActionReference parent;

    protected Feature feature;

    /**
     * Boxed so that null can mean the provider has not been asked yet.
     */
    protected Short relativeOrder;

    /**
     * Null until the first getSupportedVersions call, then holds an unmodifiable view of the
     * provider's map.
     */
    protected Map<String, WSSpecification> wsSpecifications;

    /**
     * @param provider
     *            not null
     * @param feature
     *            not null
     */
    public ApplicationModule(Provider provider, Feature feature) {
        // A null feature throws NullPointerException here, before the field is assigned.
        super(feature.getExtensionFactory(), provider);

        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }

    /**
     * @return unmodifiable, never null
     */
    public Map<String, WSSpecification> getSupportedVersions() {
        // Only the first call reaches the provider. Later calls return the cached unmodifiable
        // map.
        if (wsSpecifications == null) {
            if (this.provider == null) {
                throw new IllegalStateException("provider not set.");
            }

            // The caller's loader is saved so the finally block can restore it.
            Thread thread = Thread.currentThread();
            ClassLoader cl = thread.getContextClassLoader();

            try {
                // Provider code runs with the factory context's loader, so lookups made through
                // the context class loader resolve from it.
                thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());

                wsSpecifications = ((Provider) this.provider).spi_getSupportedVersions();
                // If the provider breaks its non-null contract, Collections.unmodifiableMap throws
                // NullPointerException.
                wsSpecifications = Collections.unmodifiableMap(wsSpecifications);
            } // try
            finally {
                // Runs even when the provider throws, so the caller's thread never keeps the
                // factory loader.
                thread.setContextClassLoader(cl);
            } // finally
        } // if

        return wsSpecifications;
    }

    /**
     * @param message
     *            not null
     */
    public void processMessage(Message message) {
        // Nothing is cached here. Each message causes its own provider call under the swapped
        // loader.
        if (this.provider == null) {
            throw new IllegalStateException("provider not set.");
        }

        Thread thread = Thread.currentThread();
        ClassLoader cl = thread.getContextClassLoader();

        try {
            thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());

            ((Provider) this.provider).spi_processMessage(message);
        } // try
        finally {
            thread.setContextClassLoader(cl);
        } // finally
    }

    public short getRelativeOrder() {
        if (relativeOrder == null) {
            if (this.provider == null) {
                throw new IllegalStateException("provider not set.");
            }

            Thread thread = Thread.currentThread();
            ClassLoader cl = thread.getContextClassLoader();

            try {
                thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());

                relativeOrder = ((Provider) this.provider).spi_getRelativeOrder();
            } // try
            finally {
                thread.setContextClassLoader(cl);
            } // finally
        } // if

        // The cached Short is unboxed. It is never null at this point, because the branch above
        // filled it or threw.
        return relativeOrder;
    }

    // Navigation Method(s)

    /**
     * @return not null
     */
    public EndpointActionReference getParent() {
        return parent;
    }

    /**
     * @return not null
     */
    public EngineRT getRootComponent() {
        // Throws NullPointerException if setParent has not been called.
        return parent.getRootComponent();
    }

    /**
     * Pointer part is the parent's pointer part followed by the extension
     * type.
     * 
     * @return not null
     */
    public FragmentIdentifier getFragmentIdentifier() {
        if (fragmentIdentifier == null) {
            // The namespace comes from the root engine's name.
            QName rootName = getRootComponent().getName();

            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            // Example: parent pointer part "a/b" and extension type "x" give "a/b/x".
            pointerPart.append(getExtensionType());

            fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA, "applicationModule",
                    pointerPart.toString());
        } // if

        return fragmentIdentifier;
    }

    // Package Access Methods

    /**
     * @param parent
     *            not null
     */
    void setParent(EndpointActionReference parent) {
        // A cached fragmentIdentifier is not rebuilt if the parent changes after it was first
        // computed.
        this.parent = parent;
    }

    // Overrides

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ref: ");
        sb.append(getExtensionType());
        return sb.toString();
    }

    public static interface Provider extends RootExtension.Provider {

        /**
         * @param message
         *            not null
         */
        void spi_processMessage(Message message);

        /**
         * @return never null
         */
        Map<String, WSSpecification> spi_getSupportedVersions();

        short spi_getRelativeOrder();

    }

}
