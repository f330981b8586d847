/*
 * Collects the policy expressions attached to one element, some already resolved and some known
 * only by policy component name, and merges them into one normalized expression on demand.
 * Attachments from the same deployment can first be joined with combine or copied with clone. Once
 * getMergedExpression succeeds, its result is cached and both of those calls are refused. All
 * expressions involved must share one type string.
 */
package org.mibetix.specification.eoa.component.policy.rt;

import java.util.HashSet;
import java.util.Set;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.policy.Policy;
import org.mibetix.specification.eoa.ext.policy.PolicyException;

/**
 * Intermediate class used to build an effective policy for an element.
 * NOTE: PolicyExpression instances are copied when cloned
 */
public final class ElementPolicy implements Cloneable {

	/**
	 * Holds the type shared by all expressions. It stays null when there are no resolved
	 * expressions, until the first referenced policy supplies it.
	 */
	private String policyType;
	private ComponentContext componentContext;
	private Set<PolicyExpression> resolvedExpressions;
	private Set<RootComponent.ComponentName> referencedExpressions;
	/**
	 * Null until getMergedExpression succeeds. Its being set is what expressionsMerged reports and
	 * what combine and clone reject.
	 */
	private PolicyExpression mergedExpression;

	/**
	 * Both sets are held as passed, not copied, so a later combine adds entries to the caller's
	 * sets. At least one set must be non-empty. Resolved expressions are type-checked here;
	 * referenced ones are checked only when merged.
	 */
	public ElementPolicy(final ComponentContext componentContext, final Set<PolicyExpression> resolvedExpressions,
			final Set<RootComponent.ComponentName> referencedExpressions) {
		super();

		if (componentContext == null) {
			throw new IllegalArgumentException("componentContext null");
		}
		this.componentContext = componentContext;

		if (resolvedExpressions == null) {
			throw new IllegalArgumentException("resolvedExpressions null");
		}
		if (referencedExpressions == null) {
			throw new IllegalArgumentException("referencedExpressions null");
		}
		if (resolvedExpressions.size() == 0 && referencedExpressions.size() == 0) {
			throw new IllegalArgumentException("Both resolvedExpressions AND referencedExpressions are empty.");
		}
		// Determine PolicyType while verifying same type for all policies
		for (PolicyExpression policyExpression : resolvedExpressions) {
			// The first expression fixes policyType. For example, types "a", "a", "b" fail on the
			// third expression with IllegalArgumentException.
			if (policyType == null) {
				policyType = policyExpression.getType();
			} else {
				if (policyType.equals(policyExpression.getType())) {
					continue;
				} else {
					throw new IllegalArgumentException("Expressions MUST be identically typed");
				}
			}
		}
		this.resolvedExpressions = resolvedExpressions;
		this.referencedExpressions = referencedExpressions;
	}

	public boolean expressionsMerged() {
		return mergedExpression != null;
	}

	/**
	 * Computed on the first call that succeeds and cached. Resolved expressions are merged in set
	 * iteration order, then each referenced policy is looked up in the component context,
	 * type-checked and merged in. Fails with PolicyException if a reference is undefined, IllegalStateException if
	 * it is not deployed, and IllegalArgumentException on a type mismatch.
	 */
	public PolicyExpression getMergedExpression () throws PolicyException {
		if (mergedExpression == null) {
			PolicyExpression merged = null;
			// The first resolved expression starts the merge unchanged, and each later one is
			// merged into the running result. For example, {A, B} yields A merged with B.
			for (PolicyExpression resolvedExpression : resolvedExpressions) {
				if (merged == null) {
					merged = resolvedExpression;
				} else {
					merged = merged.mergeExpression(resolvedExpression);
				}
			}

			for (RootComponent.ComponentName pn : referencedExpressions) {
				Policy policy = null;
				try {
					 // The lookup goes through a reference object built from the name alone. A
					 // DeploymentException becomes a PolicyException that carries only its
					 // message.
					 policy = componentContext.findReferencedComponent(new PolicyReferenceInternal (pn));
				} catch (DeploymentException de) {
					throw new PolicyException (de.getMessage());
				}

				if (policy == null) {
					throw new PolicyException(
							"Element policy is invalid. Referenced policy component " + pn + ", is undefined.");
				}
				PolicyExpression referencedExpression = policy.getRuntimeProvider().getPolicyExpression();
				if (policyType == null) {
					policyType = referencedExpression.getType();
				} else if (!policyType.equals(referencedExpression.getType())) {
					throw new IllegalArgumentException("Expressions MUST be identically typed");
				}
				// When no resolved expression started the merge, the first referenced expression
				// is normalized before use; later ones are merged unnormalized.
				if (merged == null) {
					merged = referencedExpression.normalizeExpression();
				} else {
					merged = merged.mergeExpression(referencedExpression);
				}
			}

			// replace mergedExpression with Normalized
			if (merged != null) {
				// If any step above throws, mergedExpression stays null and the next call starts
				// over from the unchanged sets.
				mergedExpression = merged.normalizeExpression();
			}
		} 
		return mergedExpression;	
	}

	/**
	 * Adds the other attachment's resolved and referenced entries to this one's sets and returns
	 * this, leaving the argument unchanged. Both attachments must be unmerged, and their component
	 * contexts must be equal.
	 */
	public ElementPolicy combine(final ElementPolicy elementPolicy) {
		if (elementPolicy == null) {
			throw new IllegalArgumentException("elementPolicy null");
		}
		if (this.expressionsMerged()) {
			throw new IllegalArgumentException("expressions merged on this attachment");
		}
		if (elementPolicy.expressionsMerged()) {
			throw new IllegalArgumentException("expressions merged on target attachment");
		}
		if (!this.componentContext.equals(elementPolicy.componentContext)) {
			throw new IllegalArgumentException("Attachments sourced from different deployments");
		}
		this.resolvedExpressions.addAll(elementPolicy.resolvedExpressions);
		this.referencedExpressions.addAll(elementPolicy.referencedExpressions);
		return this;
	}

	/**
	 * Cannot be called if expressions were already calculated
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		if (expressionsMerged()) {
			throw new CloneNotSupportedException ("expressions merged");
		}
		ElementPolicy clone = (ElementPolicy) super.clone();
		// The clone gets its own name set holding the same names and a new set of copied
		// expressions. The component context and policyType are shared, as super.clone leaves
		// them.
		clone.referencedExpressions = new HashSet<RootComponent.ComponentName>();
		clone.referencedExpressions.addAll(referencedExpressions);
		clone.resolvedExpressions = new HashSet<PolicyExpression>();
		for (PolicyExpression policyExpression : resolvedExpressions){
			clone.resolvedExpressions.add(policyExpression.copy());
		}
		return clone;
	}
	
	/**
	 * Reference used only to look up a policy by component name in getMergedExpression. It reports
	 * type POLICY and class Policy, and it cannot return the component itself.
	 */
	private static class PolicyReferenceInternal implements ComponentReference<Policy> {

		private RootComponent.ComponentName policyName;
		
		public PolicyReferenceInternal (final RootComponent.ComponentName componentName) {
			this.policyName = componentName;
		}

		public FragmentIdentifier getFragmentIdentifier() {
			// placeholder identifier; the lookup uses the component name
			return new FragmentIdentifier("foo", FragmentIdentifier.Scheme.EOA, "bar", "");
		}

		public Policy getReferencedComponent() {
			throw new UnsupportedOperationException();
		}

		public RootComponent.ComponentName getReferencedComponentName() {
			return policyName;
		}

		public RootComponent.ComponentType getReferencedComponentType() {
			return RootComponent.ComponentType.POLICY;
		}

		public Class<Policy> getReferencedComponentClass() {
			return Policy.class;
		}
	}

}
