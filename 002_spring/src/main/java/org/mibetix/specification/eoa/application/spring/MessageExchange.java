package org.mibetix.specification.eoa.application.spring;

import javax.xml.namespace.QName;

/**
 * <p>
 * A message exchange identified by partner, role and request action.
 * </p>
 */
public interface MessageExchange {

    /**
     * @return a unique identifier for this message exchange
     */
    public String getID();

    
    /**
     * @return the partner associated with this message exchange
     */
    public QName getPartner();
    
    
    /**
     * @return the role played in the context of this message exchange 
     */
    public String getRole();
    
    
    
    /**
     * @return the value of the request action in the context of this role-operation
     */
    public String getAction();
    
}
