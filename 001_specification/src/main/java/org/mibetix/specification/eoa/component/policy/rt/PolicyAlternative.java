/*
 * Set of policy assertions that also reports whether it is supported.
 */
package org.mibetix.specification.eoa.component.policy.rt;

import java.util.Set;

public interface PolicyAlternative extends Set<PolicyAssertion> {

	public abstract boolean isSupported();

}
