package org.mibetix.specification.eoa.component.rt;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.RootComponent;

/**
 * Runtime representation of a root (non nested) component, such as a
 * service, interface or binding.
 *
 */
public interface RootComponentRT extends ComponentRT
{
	RootComponent.ComponentName getName();
	RootComponent.ComponentType getComponentType();

	ComponentContext getComponentContext();

	RootComponent.RuntimeProvidable getRuntimeProvidable();
	/**
	 * Deploys this component into the given context and may fail with a DeploymentException.
	 * isDeployed reports whether this has been done.
	 */
	void deploy(ComponentContext componentContext)
		throws DeploymentException;
	boolean isDeployed();

	/**
	 * Marker sub-interface for singleton runtime components.
	 */
	interface SingletonRT<T extends RootComponent.RuntimeProvidable>
		extends RootComponentRT
	{
	}
}
