/*
 * Effective policy for a service. A null vocabulary set leaves it as is. Any other set yields a
 * new ServicePolicy around the filtered expression, or null if the filtered expression is null.
 */
package org.mibetix.specification.eoa.component.policy.rt;

import java.util.Set;

public final class ServicePolicy extends EffectivePolicy {

	public ServicePolicy(PolicyExpression expression) {
		super(expression);
	}

	@Override
	public PolicySubject getPolicySubject() {
		return PolicySubject.SERVICE;
	}

	@Override
	public EffectivePolicy filter(final Set<String> validVocabulary) {
		if (validVocabulary == null) {
			return this;
		}
		PolicyExpression filteredExpression = expression.filterExpression(validVocabulary);
		if (filteredExpression != null) {
			return new ServicePolicy (filteredExpression);
		} else {
			return null;
		}
	}

}
