package org.mibetix.specification.eoa.component.policy.rt;

import java.util.Collection;
import java.util.Set;

import org.w3c.dom.Element;

public interface PolicyExpression extends Element {

	/** Type of Policy  **/
	public abstract String getType();

	/**  Policy ExpressionID, if provided **/
	public abstract String getExpressionID();

	public abstract Collection<PolicyAlternative> getAlternatives();

	/** If at least one Alternative isSupported */
	public abstract boolean isSupported();

	/**
	 * Returns the normal form of this expression.
	 */
	public abstract PolicyExpression normalizeExpression();

	public abstract PolicyExpression intersectExpression(PolicyExpression target);

	public abstract PolicyExpression mergeExpression(PolicyExpression target);

	/**
	 * May return null when no supported vocabulary remains; the EffectivePolicy subclasses depend
	 * on this.
	 */
	public abstract PolicyExpression filterExpression(final Set<String> validVocabulary);

	/**
	 * ElementPolicy.clone uses this, so clones do not share expression instances with the
	 * original.
	 */
	public abstract PolicyExpression copy();

}
