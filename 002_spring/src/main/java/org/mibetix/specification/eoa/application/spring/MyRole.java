/*
 * A role this application plays, known only by its name.
 */
package org.mibetix.specification.eoa.application.spring;

public interface MyRole {

    public String getName();

}
