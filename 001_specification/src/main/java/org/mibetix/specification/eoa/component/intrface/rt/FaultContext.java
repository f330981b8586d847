/*
 * Action context for a fault, whose message is the fault's message form, taken once at
 * construction; the fault itself stays available through getFault.
 */
package org.mibetix.specification.eoa.component.intrface.rt;

public class FaultContext extends ActionContext {
    
    private static final long serialVersionUID = 1L;

    protected ApplicationFault applicationFault;

	public FaultContext(MessageModules messageModules, ApplicationFault applicationFault) {
		// A null fault gives a null message rather than a NullPointerException.
		super(messageModules, (applicationFault == null ? null : applicationFault.toMessage()));
		this.applicationFault = applicationFault;
	}

	/**
	 * Answer the 'fault'.
	 */
	public final ApplicationFault getFault() {
		return applicationFault;
	}    
}
