/*
 * A partner application known by QName that gives its roles by name and creates operations by role
 * and operation name.
 */
package org.mibetix.specification.eoa.application.spring;

import javax.xml.namespace.QName;

public interface PartnerApplication {

    public QName getName();

    public PartnerRole getPartnerRole(String roleName);

    public PartnerOperation createPartnerOperation(String roleName, QName operationName);
    
}
