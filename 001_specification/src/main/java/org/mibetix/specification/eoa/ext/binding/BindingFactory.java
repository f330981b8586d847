package org.mibetix.specification.eoa.ext.binding;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.binding.rt.BindingRT;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.ext.ExtensionFactory;

/**
 * Extension factory of type BINDING; besides reading bindings as a provider reader, it builds the
 * default runtime binding for a binding of its binding type.
 */
public abstract class BindingFactory extends ExtensionFactory implements ProviderReader<BindingRT> {

    public final ExtensionFactory.Type getType() {
        return ExtensionFactory.Type.BINDING;
    }

    /**
     * The binding type that the bindings created by this factory implement; a binding component
     * whose binding type equals it gets its default provider from this factory.
     */
    public abstract String getBindingType();

    /**
     * Creates the default runtime binding of a binding that defines no provider; its name is the
     * name of the binding.
     */
    public abstract BindingRT createDefaultBinding(ComponentContext componentContext, Binding binding)
            throws DeploymentException;

    public static interface Provider extends ExtensionFactory.Provider {
    }
}
