package org.mibetix.specification.eoa.ext.server;

import java.io.File;

import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.system.SystemContext;
import org.mibetix.specification.eoa.system.server.Server;

/**
 * 'ServerFactory' is responsible for creating an instance of
 * a concrete <code>Server</code> implementation.
 *
 */
public abstract class ServerFactory extends ExtensionFactory {

    /**
     * Final, so every server factory reports the SERVER type and a subclass cannot change it.
     */
    public final Type getType()
    {
        return Type.SERVER;
    }

    /**
     * Creates an instance of a <code>Server</code>
     * implementation.
     *
     * @param serverDescriptor the server descriptor document
     * @return An instance of a <code>Server</code>
     * implementation.
     */
    public abstract Server createServer(DOMSource serverDescriptor) throws ServerException;

    /**
     * Creates the server variable data directory.
     *
     * @return the directory
     */
    protected File createServerVarDir() {
        String organizationID = getFactoryContext().getDeployment().getOrganizationID();
        String artifactID = getFactoryContext().getDeployment().getArtifactID();
        // The directory name joins both IDs with a dot. For example, organization "acme" and
        // artifact "srv" give "acme.srv".
        String deploymentRef = organizationID + "." + artifactID;
        File systemVarDir = SystemContext.getContext().getSystem().getSystemVarDir();
        File serverVarDir = new File(systemVarDir, deploymentRef);
        // mkdir creates only the last path level and its result is not checked. The returned File
        // names the path whether or not the directory exists.
        if (!serverVarDir.exists())
            serverVarDir.mkdir();
        return serverVarDir;
    }

    /**
     * Creates the server configuration directory.
     *
     * @return the directory
     */
    protected File createServerEtcDir() {
        String organizationID = getFactoryContext().getDeployment().getOrganizationID();
        String artifactID = getFactoryContext().getDeployment().getArtifactID();
        // Same name as the var directory, so one deployment's etc and var directories differ only
        // by their parent.
        String deploymentRef = organizationID + "." + artifactID;
        File systemEtcDir = SystemContext.getContext().getSystem().getSystemEtcDir();
        File serverEtcDir = new File(systemEtcDir, deploymentRef);
        if (!serverEtcDir.exists())
            serverEtcDir.mkdir();
        return serverEtcDir;
    }

    /**
     * Marker interface for <code>ServerFactory</code> providers.
     */
    public interface Provider extends ExtensionFactory.Provider {
    }


}
