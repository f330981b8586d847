/*
 * ExtensionFactoryContext is a deployment context that pairs a class loader with the
 * ExtensionFactoryDeployment it serves. The deployment cannot be null.
 */
package org.mibetix.specification.eoa.ext;

import org.mibetix.specification.eoa.DeploymentClassLoader;
import org.mibetix.specification.eoa.DeploymentContext;

/**
 * Context within which an extension factory's stubs, templates, and Extensions
 * are defined.
 * 
 */
public final class ExtensionFactoryContext extends DeploymentContext {

	private ExtensionFactoryDeployment deployment;

	public ExtensionFactoryContext(
			ExtensionFactoryDeployment deployment,
			DeploymentClassLoader classLoader) {

		// The class loader goes to DeploymentContext before the deployment is checked for null.
		super(classLoader);
		if (deployment == null) {
			throw new IllegalArgumentException("deployment null");
		}
		this.deployment = deployment;
	}

	public ExtensionFactoryDeployment getDeployment() {
		return deployment;
	}
}
