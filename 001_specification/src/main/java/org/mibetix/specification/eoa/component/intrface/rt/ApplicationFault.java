/*
 * Common contract for faults that carry a qualified fault name and can be turned into a Message.
 */
package org.mibetix.specification.eoa.component.intrface.rt;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.message.rt.Message;

public interface ApplicationFault {
	public QName getFaultName();
	public Message toMessage();
}
