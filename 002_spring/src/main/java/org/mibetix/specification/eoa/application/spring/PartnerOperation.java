package org.mibetix.specification.eoa.application.spring;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.SystemFault;
import org.w3c.dom.Element;

/**
 * Counterpart of MyOperation for the partner side: builds requests to a partner role and sends
 * them, one way or waiting for a response.
 */
public interface PartnerOperation extends MessageExchange {


    /**
     * @return the name of the operation
     */
    public QName getName();
    
    
    /**
     * @return the meta-data definition of this operation
     */
    public InterfaceOperation getMetaData();
    

    /**
     * Creates an unsent action.
     * 
     * @return a request that has not yet been sent
     */
    public ActionContext createRequestAction();

    /**
     * Transmits the action.
     * 
     * @param request
     */
    public void sendRequest(ActionContext request) throws SystemFault;


    /**
     * Transmits the action and waits for a response.
     * 
     * @param request
     * @param timeout
     * @return the response action
     * @throws SystemFault If a system fault occurred while sending or receiving the action
     */
    public ActionContext sendRequest(ActionContext request, long timeout) throws SystemFault;


    /**
     * Element variant exchanges raw payloads and reports failures as PartnerFault instead of
     * SystemFault.
     */
    public Element sendRequest(Element request, long timeout) throws PartnerFault;

    
}
