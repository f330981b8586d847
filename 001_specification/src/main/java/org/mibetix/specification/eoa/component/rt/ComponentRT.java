/*
 * Common contract for runtime components, each exposing the fragment identifier that addresses it.
 */
package org.mibetix.specification.eoa.component.rt;

import org.mibetix.specification.eoa.component.FragmentIdentifier;

public interface ComponentRT
{
	FragmentIdentifier getFragmentIdentifier();
}
