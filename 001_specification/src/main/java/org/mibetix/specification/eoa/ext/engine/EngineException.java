package org.mibetix.specification.eoa.ext.engine;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Checked exception for engine extensions. All constructors pass straight to ExtensionException,
 * so message and cause handling follow that class.
 */
public class EngineException extends ExtensionException {

	/**
	 * A fixed value keeps serialized instances compatible while the class shape stays the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an EngineException with no detail message and no cause.
	 */

	public EngineException() {
		super();
	}

	/**
	 * Constructs a new EngineException with the detail message and cause provided.
	 * 
	 * @param message the exception detail message
	 * @param throwable the throwable causing the exception
	 */

	public EngineException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Creates a new EngineException with the detail message provided.
	 * 
	 * @param message the exception detail message
	 */

	public EngineException(String message) {
		super(message);
	}

	/**
	 * Creates a new EngineException with the cause provided.
	 * 
	 * @param throwable the throwable causing the exception
	 */

	public EngineException(Throwable throwable) {
		super(throwable);
	}

}
