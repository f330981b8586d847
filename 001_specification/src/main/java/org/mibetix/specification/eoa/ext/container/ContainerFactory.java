/*
 * Base class for extensions that build a container from a DOM configuration source. Subclasses
 * implement createContainer and report failure with ContainerException. The two protected helpers
 * give them per-deployment directories under the system var and etc directories, named from the
 * factory context's deployment.
 */
package org.mibetix.specification.eoa.ext.container;

import java.io.File;

import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.system.SystemContext;
import org.mibetix.specification.eoa.system.container.Container;

public abstract class ContainerFactory extends ExtensionFactory {

	public final Type getType() {
		return Type.CONTAINER;
	}

	public abstract Container createContainer(DOMSource dc) throws ContainerException;

	/**
	 * Names the directory organizationID.artifactID, so org.example and demo give
	 * systemVarDir/org.example.demo. mkdir creates only that last level, so the system var
	 * directory must already exist.
	 */
	protected File createContainerVarDir() {
		String organizationID = this.getFactoryContext().getDeployment().getOrganizationID();
		String artifactID = this.getFactoryContext().getDeployment().getArtifactID();
		String deploymentRef = organizationID + "." + artifactID;
		File systemVarDir = SystemContext.getContext().getSystem().getSystemVarDir();
		File containerVarDir = new File(systemVarDir, deploymentRef);
		if (!containerVarDir.exists()) {
			containerVarDir.mkdir();
		}
		return containerVarDir;
	}

	/**
	 * Same naming as the var helper, but under the system etc directory. An existing directory is
	 * returned as is.
	 */
	protected File createContainerEtcDir() {
		String organizationID = this.getFactoryContext().getDeployment().getOrganizationID();
		String artifactID = this.getFactoryContext().getDeployment().getArtifactID();
		String deploymentRef = organizationID + "." + artifactID;
		File systemEtcDir = SystemContext.getContext().getSystem().getSystemEtcDir();
		File containerEtcDir = new File(systemEtcDir, deploymentRef);
		if (!containerEtcDir.exists()) {
			containerEtcDir.mkdir();
		}
		return containerEtcDir;
	}

	public static interface Provider extends ExtensionFactory.Provider {

	}

}
