/*
 * Checked exception reporting an effective policy that cannot be supported, either with a reason
 * message or with the set of unsupported assertions. Only the message-only constructor accepts a
 * missing policy. Fields a constructor does not set stay null, so callers must null-check the
 * getters.
 */
package org.mibetix.specification.eoa.component.policy.rt;

import java.util.Set;

/**
 * Thrown when an effective policy is not supported.
 * @see EffectivePolicy
 */
public class UnsupportedPolicyException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private EffectivePolicy effectivePolicy;

	private Set<PolicyAssertion> unsupportedAssertions;

	public UnsupportedPolicyException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param effectivePolicy in error
	 * @param errorMessage reason
	 */
	public UnsupportedPolicyException(final EffectivePolicy effectivePolicy,
										final String errorMessage) {
		// The message reaches the superclass before either check runs. When both arguments are
		// null, the policy check fails first, and unsupportedAssertions stays null.
		super(errorMessage);
		if (effectivePolicy == null ) {
			throw new IllegalArgumentException ("effectivePolicy null");
		}
		this.effectivePolicy = effectivePolicy;
		if (errorMessage == null ) {
			throw new IllegalArgumentException ("errorMessage null");
		}
	}

	/**
	 * No message is passed on, so getMessage returns null. The assertion set is stored as passed.
	 */
	public UnsupportedPolicyException(final EffectivePolicy effectivePolicy,
			final Set<PolicyAssertion> unsupportedAssertions) {
		if (effectivePolicy == null ) {
			throw new IllegalArgumentException ("effectivePolicy null");
		}
		this.effectivePolicy = effectivePolicy;
		if (unsupportedAssertions == null ) {
			throw new IllegalArgumentException ("unsupportedAssertions null");
		}
		this.unsupportedAssertions = unsupportedAssertions;
	}

	/**
	 * Retrieve the EffectivePolicy that is not supported.
	 * 
	 * @return the unsupported effective policy
	 */
	public EffectivePolicy getEffectivePolicy() {
		return effectivePolicy;
	}

	public Set<PolicyAssertion> getUnsupportedAssertions() {
		return unsupportedAssertions;
	}

}
