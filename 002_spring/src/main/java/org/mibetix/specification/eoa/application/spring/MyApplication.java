/*
 * Runtime view of an application that gives its QName and looks up partners by QName, and beans
 * and own roles by name.
 */
package org.mibetix.specification.eoa.application.spring;

import javax.xml.namespace.QName;

public interface MyApplication {

    public QName getName();

    /**
     * @param partnerName
     * @return the partner with partnerName
     */
    public PartnerApplication getPartner(QName partnerName);

    public Object getBean(String beanName);

    public MyRole getMyRole(String roleName);    
    
}
