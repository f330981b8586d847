package org.mibetix.specification.eoa.ext;

/**
 * An Extension nested within a parent extension.
 *
 * @param <R> type of the root extension
 * @param <P> type of the parent extension
 */
public abstract class NestedExtension<
	R extends RootExtension,
	P extends Extension
> 
implements Extension {
	
	protected R rootExtension;
	protected Extension.Provider provider;

	protected P parent;

	/**
	 * The parent is not set here. getRootExtension and getExtensionFactory fail until it is
	 * assigned.
	 */
	public NestedExtension (Extension.Provider provider) {
	
		if (provider == null) {
			throw new IllegalArgumentException ("extensionProvider null");
		}
		
		this.provider = provider;
		// Hands this to the provider while subclass constructors have not yet run, so the provider
		// must not rely on subclass state during this call.
		this.provider.spi_setConsumer(this);
	}
	
	public final P getParent () {
		return parent;
	}

	/**
	 * Resolved once and cached. Changing the parent afterwards does not change the result.
	 */
	@SuppressWarnings("unchecked")
	public final R getRootExtension () {
		
		if (rootExtension == null) {
		
			if (parent == null) {
				throw new IllegalStateException ("Parent extension not yet set.");
			}
			
			// walk up the parents to the first one that is not nested
			Extension ancestor;
			// Stops at the first ancestor that is not a NestedExtension. A null anywhere in the
			// chain ends the loop with ancestor null.
			for (
					ancestor = parent;
					ancestor instanceof NestedExtension;
					ancestor = ((NestedExtension<R, ? extends Extension>)ancestor).getParent ()
			) {
				
			}
			if (ancestor == null) {
				throw new IllegalStateException ("RootExtension is undefined.");
			}
			// Because of erasure, this cast checks only RootExtension. A non-root top ancestor
			// fails here, while a wrong RootExtension subtype fails later at the caller.
			rootExtension = (R) ancestor;
		}
		
		return rootExtension;
	}

	/**
	 * Throws IllegalStateException if the parent chain is not yet set or has no root.
	 */
	public final ExtensionFactory getExtensionFactory () {
		return this.getRootExtension().getExtensionFactory ();
	}

	public final Extension.Provider getExtensionProvider () {
		return this.provider;
	}
	
}
