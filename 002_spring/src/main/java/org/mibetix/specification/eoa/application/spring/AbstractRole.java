package org.mibetix.specification.eoa.application.spring;

/**
 * A role backed by a bean; getBeanType names that bean's type.
 */
public interface AbstractRole { 

    /**
     * @return the type of the bean that implements this role
     */
    public String getBeanType();
    
}
