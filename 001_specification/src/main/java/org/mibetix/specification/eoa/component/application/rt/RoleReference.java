/*
 * Runtime reference to one role, nested under an ApplicationReference within an ApplicationRT,
 * exposing the role name, the resolved Role and the element policy.
 */
package org.mibetix.specification.eoa.component.application.rt;

import org.mibetix.specification.eoa.component.application.Role;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.rt.NestedComponentRT;

public interface RoleReference
    extends NestedComponentRT<ApplicationRT,ApplicationReference>
{
    public String getRoleName ();

    public Role getRole();

    public ElementPolicy getElementPolicy();
}
