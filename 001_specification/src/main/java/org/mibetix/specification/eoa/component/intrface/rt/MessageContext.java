/*
 * Action context for an ordinary message, adding nothing to the modules-plus-message pair held by
 * ActionContext.
 */
package org.mibetix.specification.eoa.component.intrface.rt;

import org.mibetix.specification.eoa.component.message.rt.Message;

public class MessageContext
    extends ActionContext {
    
    private static final long serialVersionUID = 1L;
	
	public MessageContext(MessageModules messageModules, Message message) {
		super(messageModules, message);
	}
    
}
