/*
 * Holds the definition of an application: a name plus a map of named roles, each of which names an
 * interface. The constructor wraps the role map, builds the fragment identifier and sets itself as
 * parent of every role. During deployment, validate and establishReferences walk the roles and
 * hand the work to each one. getRuntimeProvider returns the associated ApplicationRT, but only
 * after it has been deployed.
 */
package org.mibetix.specification.eoa.component.application;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;

public final class Application extends RootComponent
    implements RootComponent.RuntimeProvidable
{

    private Map<String, Role>
        roles; // maps String names to Role objects

    private boolean
        referencesEstablished;

    public Application (
        ComponentName name,
        Map<String, Role> roles)
    {
        if (name == null) {
            throw new IllegalArgumentException("name null");
        }
        this.name = name;

        if (roles == null) {
            throw new IllegalArgumentException("roles null");
        }
        // Stores an unmodifiable view, so callers of getRoles cannot alter the map, but later
        // changes the caller makes to its own map still show through.
        this.roles = Collections.unmodifiableMap(roles);

        fragmentIdentifier = new FragmentIdentifier(
            name.getNamespaceURI(),
            FragmentIdentifier.Scheme.EOA,
            "application",
            name.getLocalPart());

        // set the parent root component
        Iterator<Role> it = roles.values().iterator();
        // Roles build their fragment identifier from the parent's identifier, so a role must not
        // be used until this loop has set its parent.
        while (it.hasNext()) {
            Role role = it.next();
            role.setParent(this);
        }
    }

    public ApplicationRT getRuntimeProvider ()
    {
        // Throws unless a runtime provider has been set and its deploy has completed; the cast
        // relies on that provider being an ApplicationRT.
        if (runtimeProvider == null) {
            throw new IllegalStateException(
                "Runtime provider definition for Application "
                 + name + " is undefined.");
        }
        else if (!runtimeProvider.isDeployed()) {
            throw new IllegalStateException("Provider definition " + name
                + " not yet deployed.");
        }
        return (ApplicationRT)runtimeProvider;
    }

    public Role getRole (
        String name)
    {
        return roles.get(name);
    }

    public Collection<Role> getRoles()
    {
        return roles.values();
    }

    public ComponentType getComponentType()
    {
        return ComponentType.APPLICATION;
    }

    protected final void validate()
        throws DeploymentException
    {
        Iterator<Role> it = roles.values().iterator();
        while (it.hasNext()) {
            Role role = it.next();
            role.validate();
        }
    }

    protected final synchronized void establishReferences()
        throws DeploymentException
    {
        // The flag makes repeated calls return at once. It is set only after every role has
        // resolved, so a call that threw can be retried, and roles already resolved return early
        // from their own check.
        if (referencesEstablished) {
            return;
        }

        if (roles != null) {
            Iterator<Role> it = roles.values().iterator();
            while (it.hasNext()) {
                Role role = it.next();
                role.establishReference();
            }
        }

        referencesEstablished = true;
    }

    // overridden java.lang.Object methods .......................
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("name: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(name);
        sb.append(System.getProperty("line.separator"));
        sb.append("roles:");
        sb.append(System.getProperty("line.separator"));
        sb.append(roles);
        return sb.toString();
    }

    public int hashCode()
    {
        // Matches equals: both use only the name and the role map, so the resolved interfaces do
        // not affect either.
        return hashCode(name) + hashCode(roles);
    }

    public boolean equals (
        Object obj)
    {
        if (obj == this)
            return true;
        else if (!(obj instanceof Application))
            return false;
        else if ((name != ((Application)obj).name) &&
            (name == null || !name.equals(((Application)obj).name)))
            return false;
        else if ((roles != ((Application)obj).roles) &&
            (roles == null || !roles.equals(((Application)obj).roles)))
            return false;
        else
            return true;
    }

    private int hashCode (Object object)
    {
        return object == null ? 0 : object.hashCode();
    }
}
