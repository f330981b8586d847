/*
 * Abstract extension that asks its Provider which WS specification versions a transport feature
 * supports, keyed by string, and places itself in the fragment-identifier tree under a parent
 * EndpointActionReference. The parent is set by the package-level setParent; until then
 * getRootComponent returns null and getFragmentIdentifier fails. getSupportedVersions queries the
 * provider once under the factory's class loader and caches an unmodifiable view of the result.
 */
package org.mibetix.specification.eoa.component.engine.rt;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.ext.RootExtension;
import org.mibetix.specification.eoa.system.server.Feature;
import org.mibetix.specification.eoa.system.server.TransportFeature;

/**
 * 
 * TransportModules report which WS specification versions are supported by
 * a transport feature.
 */
public abstract class TransportModule extends RootExtension.AbstractRootExtension implements FeatureModule {
    
    /**
     * Built on first call to getFragmentIdentifier and reused afterwards.
     */
    protected FragmentIdentifier fragmentIdentifier;
    protected Feature feature; 
    /**
     * Null until setParent is called.
     */
    protected EndpointActionReference parent;    
    /**
     * Filled on the first getSupportedVersions call.
     */
    protected Map<String, WSSpecification> wsSpecifications;
      
    public static interface Provider extends RootExtension.Provider {    
        public Map<String, WSSpecification> spi_getSupportedVersions();
    }
    
    /**
     * The feature must be non-null, since its extension factory is taken before the field is set.
     */
    public TransportModule(Provider provider, TransportFeature feature) {
        super(feature.getExtensionFactory(), provider);
        this.feature = feature;
    }
    
    public Feature getFeature() {
        return this.feature;
    }
    
    public EngineRT getRootComponent() {
        if (parent == null) {
            return null;
        }
        return this.parent.getRootComponent();
    }    
    
    /**
     * The provider is queried only once; later calls return the cached view.
     */
    public Map<String, WSSpecification> getSupportedVersions() {
        if (wsSpecifications == null) {
            if (provider == null) {
                throw new IllegalStateException("provider not set.");
            }

            // query the provider under the factory's class loader...
            Thread thread = Thread.currentThread();
            // Saved so the finally block restores the caller's context class loader even when the
            // provider throws.
            ClassLoader cl = thread.getContextClassLoader(); 
            try {
                thread.setContextClassLoader(this.factory.getFactoryContext().getClassLoader());
                wsSpecifications = ((Provider) provider).spi_getSupportedVersions();            
                // A null result from the provider makes unmodifiableMap throw
                // NullPointerException, and the cache stays null.
                wsSpecifications = Collections.unmodifiableMap(wsSpecifications);
            } finally {
                thread.setContextClassLoader(cl);
            }
        }
        return wsSpecifications;
    }
    
    public EndpointActionReference getParent() {
        return this.parent;
    }

    void setParent(EndpointActionReference parent) {
        this.parent = parent;
    }    
        
    public FragmentIdentifier getFragmentIdentifier() {
        if (this.fragmentIdentifier == null) {
            // Both the root name and the parent pointer need a parent set through setParent first.
            QName rootName = getRootComponent().getName();
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(this.parent.getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            // The pointer is the parent's pointer plus "/" and the extension type: parent pointer
            // P and type T give "P/T".
            pointerPart.append(getExtensionType());
            fragmentIdentifier = new FragmentIdentifier(
                    rootName.getNamespaceURI(),
                    FragmentIdentifier.Scheme.EOA, 
                    "transportModule", 
                    pointerPart.toString());
        }
        return fragmentIdentifier;
    }    
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // The label and the extension type are printed on separate lines.
        sb.append("typeRef: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(getExtensionType());
        return sb.toString();
    }
    
}
