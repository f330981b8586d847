/*
 * Checked exception for application-defined faults, pairing a fault name with a ready-made fault
 * message. Both are required, and toMessage returns that same message instance.
 */
package org.mibetix.specification.eoa.component.intrface.rt;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.message.rt.Message;

public class BusinessFault
	extends Exception
	implements ApplicationFault {

	private static final long serialVersionUID = 1L;

    public static String REASON = "A business related error occurred while processing action.";
    
    private QName faultName;
    private Message faultMessage;
    
    public BusinessFault(QName faultName, Message faultMessage) {
    	// The exception text is always REASON as it stands at construction; the fault's specific
    	// information lives in the name and the message.
    	super(REASON);
        if (faultName == null) throw new IllegalArgumentException("faultName null");
        if (faultMessage == null) throw new IllegalArgumentException("faultMessage null");
        this.faultName = faultName;
        this.faultMessage = faultMessage;
    }

	@Override
	public final QName getFaultName() {
		return faultName;
	}

	@Override
	public Message toMessage() {
		return faultMessage;
	}
	
	/**
	 * Prints the fault message instead of the usual class-and-text form.
	 */
	public String toString() {
		return faultMessage.toString();
	}
    
}
