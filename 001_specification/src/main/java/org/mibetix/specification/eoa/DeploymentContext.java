package org.mibetix.specification.eoa;

/**
 * The context within which a deployment operates.
 *
 */
public abstract class DeploymentContext {

    private DeploymentClassLoader classLoader;

    /**
     * Create a DeploymentContext.
     *
     * @param classLoader the ClassLoader of the deployment.
     */
    public DeploymentContext(DeploymentClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * @return the ClassLoader of the deployment.
     */
    public DeploymentClassLoader getClassLoader() {
        return classLoader;
    }
}
