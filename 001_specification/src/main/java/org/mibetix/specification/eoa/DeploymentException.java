package org.mibetix.specification.eoa;

/**
 * A checked exception thrown when a deployment, or a component or
 * provider within it, cannot be deployed.
 *
 */
public class DeploymentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeploymentException() {
        super();
    }

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable t) {
        super(message, t);
    }

    public DeploymentException(Throwable t) {
        super(t);
    }
}
