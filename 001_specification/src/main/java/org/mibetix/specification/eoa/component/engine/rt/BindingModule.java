package org.mibetix.specification.eoa.component.engine.rt;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.binding.rt.BindingFaultRT;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.MessageModule;
import org.mibetix.specification.eoa.component.message.rt.Content;
import org.mibetix.specification.eoa.ext.RootExtension;
import org.mibetix.specification.eoa.system.server.BindingFeature;
import org.mibetix.specification.eoa.system.server.Feature;

/**
 * The base class of all BindingModules.
 * 
 */
public abstract class BindingModule extends RootExtension.AbstractRootExtension implements FeatureModule {

    protected FragmentIdentifier fragmentIdentifier;

    protected EndpointActionReference parent;

    /**
     * Held as BindingFeature so that isNative and getBindingType are available.
     */
    protected BindingFeature feature;

    protected Short relativeOrder;

    protected String bindingType;

    protected Map<String, WSSpecification> wsSpecifications;

    /**
     * @param provider
     *            not null
     * @param feature
     *            not null
     */
    public BindingModule(Provider provider, BindingFeature feature) {
        super(feature.getExtensionFactory(), provider);

        this.feature = feature;

        // Read once at construction; the module keeps this value even if the feature's binding
        // type changes later.
        this.bindingType = feature.getBindingType();
    }

    public Feature getFeature() {
        return feature;
    }

    /**
     * @return binding type of the feature
     */
    public String getBindingType() {
        return bindingType;
    }

    public short getRelativeOrder() {
        // The provider is asked only on the first call, so the comparator below causes at most one
        // provider call per module.
        if (relativeOrder == null) {
            if (this.provider == null) {
                throw new IllegalStateException("provider not set.");
            }

            // Provider code runs with the factory's class loader as the thread context loader. The
            // caller's loader is restored in finally, even if the provider throws.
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

        return relativeOrder;
    }

    /**
     * @return unmodifiable, never null
     */
    public Map<String, WSSpecification> getSupportedVersions() {
        // The provider is asked only on the first call; later calls return the cached map.
        if (wsSpecifications == null) {
            if (this.provider == null) {
                throw new IllegalStateException("provider not set.");
            }

            Thread thread = Thread.currentThread();
            ClassLoader cl = thread.getContextClassLoader();

            try {
                thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());

                wsSpecifications = ((Provider) this.provider).spi_getSupportedVersions();
                // Wrapped so callers cannot change the cached map.
                wsSpecifications = Collections.unmodifiableMap(wsSpecifications);
            } // try
            finally {
                thread.setContextClassLoader(cl);
            } // finally
        } // if

        return wsSpecifications;
    }

    /**
     * Delegates to the provider. Always returns null for a native
     * {@link BindingFeature}.
     * 
     * @param requestModules
     *            {@link ActionContext.MessageModules} for the request, not null
     * @param message
     *            not null
     * @return {@link MessageModule}, may be null
     * @throws BindingFaultRT
     */
    public MessageModule handleMyServiceRequest(ActionContext.MessageModules requestModules, Content message) throws BindingFaultRT {
        // The provider check comes before the native check, so a native module with no provider
        // still throws IllegalStateException.
        if (this.provider == null) {
            throw new IllegalStateException("provider not set.");
        }

        // A native feature returns null without calling the provider or switching the context
        // class loader.
        if (feature.isNative()) {
            return null;
        }

        Thread thread = Thread.currentThread();
        ClassLoader cl = thread.getContextClassLoader();

        try {
            thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());

            return ((Provider) this.provider).spi_handleMyServiceRequest(requestModules, message);
        } // try
        finally {
            thread.setContextClassLoader(cl);
        } // finally
    }

    /**
     * Delegates to the provider. Always returns null for a native
     * {@link BindingFeature}.
     * 
     * @param requestModules
     *            {@link ActionContext.MessageModules} for the request, not null
     * @param message
     *            not null
     * @return {@link MessageModule}, may be null
     * @throws BindingFaultRT
     */
    public MessageModule handleMyServiceResponse(ActionContext.MessageModules requestModules, Content message) throws BindingFaultRT {
        if (this.provider == null) {
            throw new IllegalStateException("provider not set.");
        }

        // Same native shortcut as handleMyServiceRequest: null, and no provider call.
        if (feature.isNative()) {
            return null;
        }

        Thread thread = Thread.currentThread();
        ClassLoader cl = thread.getContextClassLoader();

        try {
            thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());

            return ((Provider) this.provider).spi_handleMyServiceResponse(requestModules, message);
        } // try
        finally {
            thread.setContextClassLoader(cl);
        } // finally
    }

    /**
     * Delegates to the provider. Always returns null for a native
     * {@link BindingFeature}.
     * 
     * @param requestModules
     *            {@link ActionContext.MessageModules} for the existing request,
     *            not null
     * @param message
     *            not null
     * @return {@link MessageModule}, may be null
     * @throws BindingFaultRT
     */
    public MessageModule handlePartnerServiceRequest(ActionContext.MessageModules requestModules, Content message) throws BindingFaultRT {
        if (this.provider == null) {
            throw new IllegalStateException("provider not set.");
        }

        // Same native shortcut as handleMyServiceRequest: null, and no provider call.
        if (feature.isNative()) {
            return null;
        }

        Thread thread = Thread.currentThread();
        ClassLoader cl = thread.getContextClassLoader();

        try {
            thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());

            return ((Provider) this.provider).spi_handlePartnerServiceRequest(requestModules, message);
        } // try
        finally {
            thread.setContextClassLoader(cl);
        } // finally
    }

    /**
     * Delegates to the provider. Always returns null for a native
     * {@link BindingFeature}.
     * 
     * @param requestModules
     *            {@link ActionContext.MessageModules} for the partner request,
     *            not null
     * @param responseModules
     *            {@link ActionContext.MessageModules} for the response, not
     *            null
     * @param message
     *            not null
     * @return {@link MessageModule}, may be null
     */
    public MessageModule handlePartnerServiceResponse(ActionContext.MessageModules requestModules,
            ActionContext.MessageModules responseModules, Content message) {
        if (this.provider == null) {
            throw new IllegalStateException("provider not set.");
        }

        // Same native shortcut as handleMyServiceRequest: null, and no provider call.
        if (feature.isNative()) {
            return null;
        }

        Thread thread = Thread.currentThread();
        ClassLoader cl = thread.getContextClassLoader();

        try {
            thread.setContextClassLoader(factory.getFactoryContext().getClassLoader());

            return ((Provider) this.provider).spi_handlePartnerServiceResponse(requestModules, responseModules,
                    message);
        } // try
        finally {
            thread.setContextClassLoader(cl);
        } // finally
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
        return parent.getRootComponent();
    }

    /**
     * Pointer part is the parent's pointer part followed by the extension
     * type.
     * 
     * @return not null
     */
    public FragmentIdentifier getFragmentIdentifier() {
        // Same pointer rule as the parent's pointer part plus "/" plus extension type, but with
        // the "bindingModule" segment. Requires setParent to have been called.
        if (fragmentIdentifier == null) {
            QName rootName = getRootComponent().getName();

            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            pointerPart.append(getExtensionType());

            fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA, "bindingModule",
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
        this.parent = parent;
    }

    // Overrides

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("typeRef: ");
        // The extension type is printed on its own line after the label.
        sb.append(System.getProperty("line.separator"));
        sb.append(getExtensionType());
        return sb.toString();
    }

    /**
     * Sorts binding modules by ascending relative order.
     */
    public static class RelativeOrderBindingModuleComparator implements Comparator<BindingModule> {

        public int compare(BindingModule o1, BindingModule o2) {
            // Both shorts widen to int, so the difference stays within -65535..65535 and cannot
            // overflow. Example: orders 2 and 5 give -3, so the order-2 module sorts first. Each
            // call may reach getRelativeOrder, which throws IllegalStateException when no provider
            // is set.
            return o1.getRelativeOrder() - o2.getRelativeOrder();
        }

    }

    public static interface Provider extends RootExtension.Provider {

        /**
         * @return never null
         */
        Map<String, WSSpecification> spi_getSupportedVersions();

        short spi_getRelativeOrder();

        /**
         * @see BindingModule#handleMyServiceRequest(
         *      ActionContext.MessageModules, Content)
         */
        MessageModule spi_handleMyServiceRequest(ActionContext.MessageModules requestModules, Content message)
                throws BindingFaultRT;

        /**
         * @see BindingModule#handleMyServiceResponse(
         *      ActionContext.MessageModules, Content)
         */
        MessageModule spi_handleMyServiceResponse(ActionContext.MessageModules requestModules, Content message)
                throws BindingFaultRT;

        /**
         * @see BindingModule#handlePartnerServiceRequest(
         *      ActionContext.MessageModules, Content)
         */
        MessageModule spi_handlePartnerServiceRequest(ActionContext.MessageModules requestModules, Content message)
                throws BindingFaultRT;

        /**
         * @see BindingModule#handlePartnerServiceResponse(
         *      ActionContext.MessageModules, ActionContext.MessageModules,
         *      Content)
         */
        MessageModule spi_handlePartnerServiceResponse(ActionContext.MessageModules requestModules,
                ActionContext.MessageModules responseModules, Content message) throws BindingFaultRT;

    }

}
