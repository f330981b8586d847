/*
 * Base class for factories that create a ManagementContext, with getType fixed to MANAGEMENT.
 * Subclasses get helpers that create a per-deployment directory under the system var or etc
 * directory, named from the deployment's organization and artifact IDs. Both helpers need the
 * factory context and its deployment to be available before they are called.
 */
package org.mibetix.specification.eoa.ext.management;

import java.io.File;

import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.SystemContext;

public abstract class ManagementContextFactory extends ExtensionFactory {

    public final ExtensionFactory.Type getType() {
        return ExtensionFactory.Type.MANAGEMENT;
    }

    public abstract ManagementContext createManagementContext() throws ManagementException;

    protected File createContextVarDir() {
        String organizationID = getFactoryContext().getDeployment().getOrganizationID();
        String artifactID = getFactoryContext().getDeployment().getArtifactID();
        // Per-deployment directory name: organization "org1" and artifact "app" give "org1.app"
        // under the system var directory.
        String deploymentRef = organizationID + "." + artifactID;
        File systemVarDir = SystemContext.getContext().getSystem().getSystemVarDir();
        File contextVarDir = new File(systemVarDir, deploymentRef);
        if (!contextVarDir.exists())
            contextVarDir.mkdir();
        return contextVarDir;
    }

    protected File createContextEtcDir() {
        String organizationID = getFactoryContext().getDeployment().getOrganizationID();
        String artifactID = getFactoryContext().getDeployment().getArtifactID();
        String deploymentRef = organizationID + "." + artifactID;
        File systemEtcDir = SystemContext.getContext().getSystem().getSystemEtcDir();
        // Uses the same "organization.artifact" naming as the var directory, placed under the
        // system etc directory instead.
        File contextEtcDir = new File(systemEtcDir, deploymentRef);
        if (!contextEtcDir.exists())
            contextEtcDir.mkdir();
        return contextEtcDir;
    }

    public static interface Provider extends ExtensionFactory.Provider {
    }

}
