package org.mibetix.specification.eoa.ext.feature;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception thrown by FeatureFactory.createFeature when a feature cannot be created.
 */
public class FeatureException extends ExtensionException {

	/**
	 * Fixes the serialized form's version; it is public here, unlike in the other exception
	 * classes.
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of FeatureException with no detail message.
	 * 
	 */

	public FeatureException() {
		super();
	}

	/**
	 * Creates a new instance of FeatureException with the detail message provided.
	 * 
	 * @param message
	 *          the detail exception message
	 */

	public FeatureException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance of FeatureException with the cause provided.
	 * 
	 * @param t
	 *          the throwable cause triggering the underlying exception
	 */

	public FeatureException(Throwable t) {
		super(t);
	}

	/**
	 * Creates a new instance of FeatureException with the exception detail message and the throwable cause provided.
	 * 
	 * @param message
	 *          the detail exception message
	 * @param t
	 *          the throwable cause triggering the underlying exception
	 */

	public FeatureException(String message, Throwable t) {
		super(message, t);
	}

}
