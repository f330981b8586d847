package org.mibetix.specification.eoa.ext.expression;

/**
 * Thrown when an expression cannot be evaluated.
 */

public class EvaluationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers evaluating expressions need not declare it. It carries only a message,
	 * never a cause.
	 */
	public EvaluationException(String message){
		super(message);
	}
}
