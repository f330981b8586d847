package org.mibetix.specification.eoa.ext.expression;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception thrown by ExpressionFactory.createExpression when an expression cannot be created.
 */
public class ExpressionException extends ExtensionException {

	private static final long serialVersionUID = 1L;

	public ExpressionException() {
		super();
	}

	public ExpressionException(String message) {
		super(message);
	}

	public ExpressionException(Throwable t) {
		super(t);
	}

	public ExpressionException(String message, Throwable t) {
		super(message, t);
	}

}
