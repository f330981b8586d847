package org.mibetix.specification.eoa.ext;

import java.io.File;
import java.util.Set;

import org.mibetix.specification.eoa.system.ManagementContext;

/**
 * A RootExtension with etc and var directories that is initialized
 * with a set of management contexts and can be destroyed.
 */
public abstract class ManageableExtension
extends RootExtension.AbstractRootExtension {

	
	/**
	 * Stored as given, with no null check. Only factory and provider are validated, by the
	 * superclass.
	 */
	private File extensionEtcDir;
	private File extensionVarDir;
	
	public ManageableExtension(
			ExtensionFactory factory, 
			Provider provider, 
			File extensionEtcDir,
			File extensionVarDir ) {
		
		super(factory, provider);
		
		this.extensionEtcDir = extensionEtcDir;
		this.extensionVarDir = extensionVarDir;
	}

	public File getExtensionEtcDir () {
		return this.extensionEtcDir;
	}
	
	public File getExtensionVarDir() {
		return this.extensionVarDir;
	}
	
	/**
	 * Receives the management contexts the extension is to use. A failure is reported as
	 * ExtensionException.
	 */
	public abstract void init (
			Set <ManagementContext> managementContexts
			) throws ExtensionException;

	public abstract void destroy ();
	
	
	public static interface Provider 
	extends RootExtension.Provider {
		
	}

}
