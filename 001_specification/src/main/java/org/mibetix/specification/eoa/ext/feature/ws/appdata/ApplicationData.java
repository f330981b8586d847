package org.mibetix.specification.eoa.ext.feature.ws.appdata;

import org.mibetix.specification.eoa.component.message.rt.Content;

/**
 * Content that also carries a role and a must-understand flag, so binding constraints can tell
 * which execution role has to process it.
 */
public interface ApplicationData extends Content {

    // The role identifier is used in binding constraints to identify application data that must be understood at the different execution roles within the message
    // exchange
    public String getRole();

    // The role identifier is used in binding constraints to identify application data that must be understood at the different execution roles within the message
    // exchange
    public void setRole(String role);

    // Indicates if the binding MUST understand the application data being marshalled
    public void setMustUnderstand(boolean mustUnderstand);

    // Indicates if the binding MUST understand the application data being marshalled
    public boolean mustUnderstand();

}
