/*
 * Base class for extensions that supply a server feature. Subclasses implement createFeature. The
 * implementation name is read from the provider while the factory's class loader is the thread's
 * context loader. The protected helpers create per-deployment var and etc directories named
 * organizationID.artifactID. Container factories use the same naming, so a feature and a container
 * from the same deployment resolve to the same directories.
 */
package org.mibetix.specification.eoa.ext.feature;

import java.io.File;

import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.system.SystemContext;
import org.mibetix.specification.eoa.system.server.Feature;

public abstract class FeatureFactory extends ExtensionFactory {

	public final Type getType() {
		return Type.FEATURE;
	}

	/**
	 * Throws IllegalStateException before touching the thread if no context is set. The provider
	 * must implement this class's Provider, or the cast fails with ClassCastException.
	 */
	public String getFeatureImpl() {
		if (factoryContext == null) {
			throw new IllegalStateException("Factory has no context.");
		}
		Thread thread = Thread.currentThread();
		// The caller's loader is saved so the finally block can restore it even when the provider
		// throws.
		ClassLoader cl = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(factoryContext.getClassLoader());
			return ((Provider) this.provider).spi_getFeatureImpl();
		}
		finally {
			thread.setContextClassLoader(cl);
		}
	}

	/**
	 * Creates a feature instance.
	 * 
	 * @return the feature implementation
	 * 
	 * @throws FeatureException
	 *           if the <code>Feature</code> cannot be created
	 */

	public abstract Feature createFeature() throws FeatureException;

	/**
	 * For example, organizationID org.example and artifactID demo give
	 * systemVarDir/org.example.demo. mkdir makes only that last level.
	 */
	protected File createFeatureVarDir() {
		String organizationID = this.getFactoryContext().getDeployment().getOrganizationID();
		String artifactID = this.getFactoryContext().getDeployment().getArtifactID();
		String deploymentRef = organizationID + "." + artifactID;
		File systemVarDir = SystemContext.getContext().getSystem().getSystemVarDir();
		File featureVarDir = new File(systemVarDir, deploymentRef);
		if (!featureVarDir.exists()) {
			featureVarDir.mkdir();
		}
		return featureVarDir;
	}

	/**
	 * Mirrors createFeatureVarDir under the system etc directory, with the same name and the same
	 * single-level mkdir.
	 */
	protected File createFeatureEtcDir() {
		String organizationID = this.getFactoryContext().getDeployment().getOrganizationID();
		String artifactID = this.getFactoryContext().getDeployment().getArtifactID();
		String deploymentRef = organizationID + "." + artifactID;
		File systemEtcDir = SystemContext.getContext().getSystem().getSystemEtcDir();
		File featureEtcDir = new File(systemEtcDir, deploymentRef);
		if (!featureEtcDir.exists()) {
			featureEtcDir.mkdir();
		}
		return featureEtcDir;
	}

	public static interface Provider extends ExtensionFactory.Provider {

		public String spi_getFeatureImpl();

	}

}
