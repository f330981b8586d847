package org.mibetix.specification.eoa;

/**
 * The base of the managers of deployments.
 *
 */
public abstract class DeploymentManager {

    /**
     * The class loader shared by the managed deployments.
     */
    protected SharedClassLoader sharedClassLoader;
}
