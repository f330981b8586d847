/*
 * Base for a runtime reference to one role of an application, held by an ApplicationReference.
 * After setParent, establishReference reads the role by name from the parent's resolved
 * Application and caches it. It fails when that application has no role of that name.
 */
package org.mibetix.specification.eoa.component.application.rt;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.application.Role;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

public abstract class AbstractRoleReference
    implements RoleReference
{
    protected FragmentIdentifier
        fragmentIdentifier;

    protected String
        roleName;

    protected Role
        role;

    protected ElementPolicy
        elementPolicy;

    protected ApplicationReference
        parent;

    public AbstractRoleReference (
        String roleName,
        ElementPolicy elementPolicy)
    {
        if (roleName == null) {
            throw new IllegalArgumentException("roleName null");
        }
        this.roleName = roleName;

        // elementPolicy is not checked and may be null.
        this.elementPolicy = elementPolicy;
    }

    public String getRoleName()
    {
        return roleName;
    }

    public Role getRole()
    {
        return role;
    }

    public ElementPolicy getElementPolicy()
    {
        return elementPolicy;
    }

    public ApplicationReference getParent()
    {
        return parent;
    }

    public ApplicationRT getRootComponent()
    {
        // Reaches the root through the parent, so setParent must have run first.
        return parent.getParent();
    }

    /**
     * @throws DeploymentException if the Role cannot be resolved.
     */
    protected void establishReference()
        throws DeploymentException
    {
        // Requires the parent to have resolved its application already;
        // AbstractApplicationReference calls this only after setting it. A second call returns
        // here once the role is set.
        if (this.role != null) {
            return;
        }
        if (this.parent == null) {
            throw new IllegalStateException("parent null");
        }

        this.role =
            parent.getReferencedComponent().getRole(roleName);

        // An explicit role reference that names a role the application lacks ends here; implied
        // references come from that application's own roles.
        if (this.role == null) {
            throw new DeploymentException("RoleReference "
                + getFragmentIdentifier()
                + " is invalid. Role " + roleName
                + " not defined on partner Application "
                + parent.getReferencedComponent().getName());
        }
    }

    protected void validate()
        throws DeploymentException
    {
    }

    protected void setParent (
        AbstractApplicationReference parent)
    {
        this.parent = parent;
    }

    public FragmentIdentifier getFragmentIdentifier()
    {
        // Cached after the first call. The pointer part is the parent's pointer part, a slash and
        // the role name, for example P/seller.
        if (fragmentIdentifier == null) {
            QName rootName = getRootComponent().getName();
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            pointerPart.append(roleName);

            fragmentIdentifier = new FragmentIdentifier(
                rootName.getNamespaceURI(),
                FragmentIdentifier.Scheme.EOA,
                "roleReference",
                pointerPart.toString());
        }
        return fragmentIdentifier;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("roleName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(roleName);
        return sb.toString();
    }
}
