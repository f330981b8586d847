/*
 * Stand-in helper shared by the stand-in plug-ins: a DOM document that is the runtime provider of
 * a root component, deployed once it has a component context.
 */
package stubs.xml;

import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.ExtensionFactory;

public abstract class ProviderDocument extends ExtensionDocument {

    private static final long serialVersionUID = 1L;

    private final RootComponent.ComponentName name;
    private final FragmentIdentifier fragmentIdentifier;
    private transient ComponentContext componentContext;

    protected ProviderDocument(ExtensionFactory factory, Extension.Provider provider,
            RootComponent.ComponentName name, String componentType) {
        super(factory, provider);
        this.name = name;
        this.fragmentIdentifier = new FragmentIdentifier(name.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
            componentType, name.getLocalPart());
    }

    public RootComponent.ComponentName getName() {
        return name;
    }

    public ComponentContext getComponentContext() {
        return componentContext;
    }

    public synchronized void deploy(ComponentContext componentContext) {
        this.componentContext = componentContext;
    }

    public synchronized boolean isDeployed() {
        return componentContext != null;
    }

    public FragmentIdentifier getFragmentIdentifier() {
        return fragmentIdentifier;
    }
}
