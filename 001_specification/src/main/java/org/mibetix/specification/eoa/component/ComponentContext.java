package org.mibetix.specification.eoa.component;

import org.mibetix.specification.eoa.DeploymentClassLoader;
import org.mibetix.specification.eoa.DeploymentContext;
import org.mibetix.specification.eoa.DeploymentException;

/**
 * The context within which a deployed component operates.
 * 
 *
 */
public final class ComponentContext extends DeploymentContext {

    private ComponentDeployment deployment;

    /**
     * Create a ComponentContext for the specified ComponentDeployment.
     * 
     * @param deployment the ComponentDeployment defining this context.
     * @param classLoader the ClassLoader of the component deployment.
     */
    public ComponentContext(ComponentDeployment deployment,
                            DeploymentClassLoader classLoader) {
        // Java requires the super call first, so the null check on deployment can only follow it.
        // A null deployment is still rejected before the context is usable.
        super(classLoader);
        if (deployment == null) throw new IllegalArgumentException("deployment null");
        this.deployment = deployment;
    }

    /**
     * Get the ComponentDeployment that is defining this context.
     * @return the ComponentDeployment that is defining this context.
     */
    public ComponentDeployment getDeployment() {
        return deployment;
    }

    /**
     * Find a referenced component in the context of this deployment.
     *
     * @param componentReference the reference that identifies a
     *        component.
     * @return the referenced component.
     */
    public <R extends RootComponent> R findReferencedComponent(ComponentReference<R> componentReference) throws DeploymentException {
        // Lookup is delegated entirely to the deployment. The context adds no resolution of its
        // own, and failures surface as the deployment's DeploymentException.
        return deployment.findReferencedComponent(componentReference);
    }
}
