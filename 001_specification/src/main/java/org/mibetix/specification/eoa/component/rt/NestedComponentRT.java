package org.mibetix.specification.eoa.component.rt;

/**
 * A runtime component nested within a root component.  Provides access to
 * its parent component and to the root component that contains it.
 *
 */
public interface NestedComponentRT<R extends RootComponentRT, P extends ComponentRT>
	extends ComponentRT
{
	/**
	 * Immediate container, which may be the root itself or another nested component.
	 */
	P getParent();

	R getRootComponent();
}
