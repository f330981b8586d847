/*
 * A partner's named role that creates operations by operation name, optionally given a request
 * action string as well.
 */
package org.mibetix.specification.eoa.application.spring;

import javax.xml.namespace.QName;

public interface PartnerRole {

    /**
     * @return the name of this role
     */
    public String getName();

    public PartnerOperation createOperation(QName operationName);

    public PartnerOperation createOperation(String action, QName operationName);

}
