/*
 * ExecutableExtension is a manageable extension with a suspend and resume contract. The
 * constructor passes the factory, the provider and the etc and var directories straight to
 * ManageableExtension.
 */
package org.mibetix.specification.eoa.ext;

import java.io.File;

public abstract class ExecutableExtension extends ManageableExtension {

    public ExecutableExtension(
        ExtensionFactory factory,
        Provider provider,
        File extensionEtcDir,
        File extensionVarDir
        ) {

        super(factory, provider, extensionEtcDir, extensionVarDir);
    }

    /**
     * Service Provider interface implemented by an ComponentExecutable.
     */
    public interface Provider
        extends ManageableExtension.Provider {
    }

    /**
     * Reports the state that suspend and resume change; subclasses keep that state.
     */
    public abstract boolean isSuspended();

    public abstract void suspend()
        throws ExecutableException;

    public abstract void resume()
        throws ExecutableException;
}
