package org.mibetix.specification.eoa.component.types.rt;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * A checked exception thrown when Schema validation indicated invalid status.
 * 
 */
public class SchemaValidationException extends ExtensionException {

	/**
	 * Fixed serial version; changing it breaks reading previously serialized instances. Thrown
	 * when validation completed but the element was invalid, unlike SchemaException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an SchemaValidationException with no detail message.
	 */
	public SchemaValidationException() {
	}

	/**
	 * Constructs an SchemaValidationException with the specified detail message.
	 * 
	 * @param s the detailed message.
	 */
	public SchemaValidationException(String s) {
		super(s);
	}

	/**
	 * Constructs a SchemaValidationException with the specified Throwable t.
	 * 
	 * @param t the Throwable.
	 */
	public SchemaValidationException(Throwable t) {
		super(t);
	}

	/**
	 * Constructs a SchemaValidationException with the specified detail message and nested
	 * Throwable.
	 * 
	 * @param s the detail message.
	 * @param t the nested Throwable.
	 */
	public SchemaValidationException(String s, Throwable t) {
		super(s, t);
	}
}
