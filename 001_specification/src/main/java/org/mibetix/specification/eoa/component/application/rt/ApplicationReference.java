/*
 * Runtime reference nested under an ApplicationRT that points at an Application and offers its
 * role references by role name or as a collection.
 */
package org.mibetix.specification.eoa.component.application.rt;

import java.util.Collection;

import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.rt.NestedComponentRT;

public interface ApplicationReference
    extends
        NestedComponentRT<ApplicationRT,ApplicationRT>,
        ComponentReference<Application>
{
    public RoleReference getRoleReference(
        String roleName);

    public Collection<RoleReference> getRoleReferences ();
}
