package org.mibetix.specification.eoa.component.message.rt;

import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * Wrapper for any <code>Exception</code> thrown while validating a Message against
 * the XML Schema associated with the Message's context.
 * <p>
 * These are <code>throw</code>n from {@link Message#validate()}. 
 */
public class MessageValidationException extends ExtensionException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * All constructors delegate to ExtensionException, so validation failures can be caught
	 * together with other extension errors.
	 */
	public MessageValidationException() {
		super();
	}
	
	/**
	 * Keeps the validator's own exception as the cause so its details are not lost.
	 */
	public MessageValidationException(final String msg,final Throwable t) {
		super(msg,t);
	}
	
	public MessageValidationException(final String msg) {
		super(msg);
	}
	
	public MessageValidationException(final Throwable t) {
		super(t);
	}

}
