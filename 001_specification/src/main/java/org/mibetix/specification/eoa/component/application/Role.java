/*
 * Describes one named role of an application and the interface it refers to, and resolves that
 * interface during deployment. The owning Application sets the parent through setParent.
 * establishReference then looks the interface up through the root's component context, using this
 * role's own ComponentReference getters to describe what is wanted, and caches the result. The
 * fragment identifier is built lazily from the parent's identifier and the role name.
 */
package org.mibetix.specification.eoa.component.application;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.intrface.Interface;

public final class Role extends NestedComponent<Application,Application>
    implements ComponentReference<Interface>
{
    // immutable
    private String
        name;

    private RootComponent.ComponentName
        interfaceName;

    private Interface
        intrface;

    public Role (
        String name,
        RootComponent.ComponentName interfaceName)
    {
        // interfaceName is checked before name, so when both are null the message names
        // interfaceName.
        if (interfaceName == null) {
            throw new IllegalArgumentException(
                "interfaceName null");
        }
        if (name == null) {
            throw new IllegalArgumentException(
                "name null");
        }

        this.interfaceName = interfaceName;

        // The name must parse as a java.net.URI. "buyer" is accepted, while "my role" is rejected
        // because a space is not allowed, and the parse error becomes an IllegalArgumentException.
        try {
            new URI(name);
        } catch (URISyntaxException ue) {
            throw new IllegalArgumentException(
                "Role name is not a valid URI. " + ue.getMessage());
        }
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public RootComponent.ComponentName getReferencedComponentName()
    {
        return interfaceName;
    }

    public RootComponent.ComponentType getReferencedComponentType()
    {
        return RootComponent.ComponentType.INTERFACE;
    }

    public Interface getReferencedComponent()
    {
        return intrface;
    }

    final void establishReference()
        throws DeploymentException
    {
        // Resolution runs once; a non-null interface means an earlier call succeeded, so repeated
        // deployment passes do not search again.
        if (intrface != null) {
            return;
        }
        // Passing this role lets the context read the referenced name, the INTERFACE type and the
        // Interface class from the getters of this class.
        intrface = getRootComponent().getComponentContext().findReferencedComponent(
            this);
        // A missing interface is a deployment error, reported with this role's fragment identifier
        // so the failing definition can be located.
        if (intrface == null) {
            throw new DeploymentException(
                "ComponentReference '"
                + getFragmentIdentifier()
                + "' is invalid. Referenced Interface "
                + interfaceName
                + " is undefined.");
        }
    }

    final void validate ()
        throws DeploymentException
    {
    }

    // impl ComponentReference<Interface>
    public Class<Interface> getReferencedComponentClass()
    {
        return Interface.class;
    }

    public FragmentIdentifier getFragmentIdentifier()
    {
        // Built on the first call and then cached; it reads the parent, so setParent must have run
        // first. With a parent pointer part P and the name buyer, the pointer part becomes
        // P/buyer.
        if (fragmentIdentifier == null) {
            QName rootName = getRootComponent().getName();
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            pointerPart.append(name);

            fragmentIdentifier = new FragmentIdentifier(
                rootName.getNamespaceURI(),
                FragmentIdentifier.Scheme.EOA,
                "role",
                pointerPart.toString());
        }
        return fragmentIdentifier;
    }

    void setParent(Application parent)
    {
        this.parent = parent;
    }


    // overridden java.lang.Object methods .......................
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("name: ");
        sb.append(name);
        sb.append(System.getProperty("line.separator"));
        sb.append("interfaceName: ");
        sb.append(interfaceName);
        return sb.toString();
    }

    public int hashCode()
    {
        // Like equals, this uses only name and interfaceName, so the resolved interface and the
        // parent do not affect equality.
        return hashCode(name) + hashCode(interfaceName);
    }

    public boolean equals (
        Object obj)
    {
        if (obj == this)
            return true;
        else if (!(obj instanceof Role))
            return false;
        else if ((name != ((Role)obj).name) &&
            (name == null || !name.equals(((Role)obj).name)))
            return false;
        else if ((interfaceName != ((Role)obj).interfaceName) &&
            (interfaceName == null || !interfaceName.equals(((Role)obj).interfaceName)))
            return false;
        else
            return true;
    }

    private int hashCode (Object object)
    {
        return object == null ? 0 : object.hashCode();
    }
}
