package org.mibetix.specification.eoa.component.policy.rt;

import java.util.Set;

/**
 * Base of the subject-specific policies; the expression is never null after construction.
 */
public abstract class EffectivePolicy {

	/**
	 * The kind of element an effective policy applies to.
	 */
	public static enum PolicySubject { SERVICE, ENDPOINT, OPERATION, MESSAGE }
	
	public abstract PolicySubject getPolicySubject();

	protected PolicyExpression expression;
	
	/**
	 * Platform line separator, used by toString.
	 */
	final static String LINE_BREAK = System.getProperty("line.separator");	

	public EffectivePolicy(PolicyExpression expression) {
		if (expression == null) {
			throw new IllegalArgumentException ("expression arg required");
		}
		this.expression = expression;
	}

	/**
	 * Returns the {@link PolicyExpression} associated with this
	 * Effective Policy.
	 * 
	 * @return the {@link PolicyExpression} associated with this
	 * Effective Policy
	 */
	public PolicyExpression getExpression() {
		return expression;
	}

	/**
	 * @param validVocabulary namespaces of supported policy vocabularies
	 * @return a policy whose expression contains only the supported
	 * vocabularies, or null if none of them remain.
	 */
	public abstract EffectivePolicy filter(final Set<String> validVocabulary);

	/**
	 * The output starts with a line break so that it reads as a separate block when appended to
	 * other text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(LINE_BREAK);
		sb.append("policySubject: " + getPolicySubject());
		sb.append(LINE_BREAK);
		sb.append(expression.toString());
		return sb.toString();
	}

}
