/*
 * Base for a runtime reference from an application runtime to an application and its roles. The
 * parent runtime sets itself as parent and then calls establishReference. That method finds the
 * Application (the parent's own, or one located by name through the component context) and adds a
 * role reference for every role of that application not already listed. It then freezes the role
 * map and resolves each role reference. Subclasses create the implied role references through
 * createRoleReference.
 */
package org.mibetix.specification.eoa.component.application.rt;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.application.Role;
import org.mibetix.specification.eoa.system.SystemContext;

public abstract class AbstractApplicationReference
    implements ApplicationReference
{
    protected FragmentIdentifier
        fragmentIdentifier;

    // true if this references the parent's own Application
    protected boolean
        isMyApplication;

    protected RootComponent.ComponentName
        applicationName;

    // the parent ApplicationRT
    protected ApplicationRT
        parent;

    protected Application
        application;

    // maps String roleNames to RoleReference objects
    protected Map<String, RoleReference>
        roleReferences;

    public AbstractApplicationReference (
        RootComponent.ComponentName applicationName,
        Map<String, RoleReference> roleReferences,
        // if true, the parent's own Application is referenced,
        // regardless of the value of applicationName
        boolean isMyApplication)
    {
        if (applicationName == null) {
            throw new IllegalArgumentException("applicationName null");
        }
        this.applicationName = applicationName;

        if (roleReferences == null) {
            throw new IllegalArgumentException("roleReferences null");
        }
        this.roleReferences = roleReferences;
        // Each role reference gets this object as parent, and a value that is not an
        // AbstractRoleReference fails here with ClassCastException. The map is kept, not copied,
        // and generateImpliedStructure may extend it.
        Iterator it = roleReferences.values().iterator();
        while (it.hasNext()) {
            Object value = it.next();
            ((AbstractRoleReference)value).setParent(this);
        }

        this.isMyApplication = isMyApplication;
    }

    public RoleReference getRoleReference(
        String roleName)
    {
        return roleReferences.get(roleName);
    }

    public Collection<RoleReference> getRoleReferences()
    {
        return roleReferences.values();
    }

    public ApplicationRT getParent()
    {
        return parent;
    }

    /**
     * Root and parent are the same object, since an application reference sits directly under its
     * ApplicationRT.
     */
    public ApplicationRT getRootComponent()
    {
        return parent;
    }

    public Application getReferencedComponent()
    {
        return application;
    }

    public RootComponent.ComponentName getReferencedComponentName()
    {
        return applicationName;
    }

    public Class<Application> getReferencedComponentClass()
    {
        return Application.class;
    }

    public RootComponent.ComponentType getReferencedComponentType()
    {
        return RootComponent.ComponentType.APPLICATION;
    }

    protected void setParent (
        ApplicationRT parent)
    {
        this.parent = parent;
    }

    /**
     * @throws DeploymentException if a reference cannot be resolved.
     */
    protected void establishReference()
        throws DeploymentException
    {
        // application is set before the roles are resolved, so once it is non-null a later call
        // returns here even if an earlier role resolution threw.
        if (this.application != null) {
            return;
        }
        // setParent must have been called first, because both lookups below go through the parent.
        if (this.parent == null) {
            throw new IllegalStateException("parent null");
        }

        // For the parent's own application, applicationName is ignored and the Application is
        // looked up in the system under the parent's name.
        if (isMyApplication) {
            application = (Application)getParent().getRuntimeProvidable();
        }
        else {
            try {
                application = getRootComponent().getComponentContext().findReferencedComponent(
                    this);
            }
            catch (DeploymentException de) {
                // Wraps the context's failure with this reference's fragment identifier and the
                // deployment's ref, so the message points at the definition at fault.
                throw new DeploymentException("Application reference "
                    + getFragmentIdentifier()
                    + " defined within deployment "
                    + getRootComponent().getComponentContext().getDeployment().getRef()
                    + " is invalid. ", de);
            }

            if (application == null) {
                throw new DeploymentException("ApplicationReference "
                    + getFragmentIdentifier()
                    + " is invalid. Referenced Application "
                    + applicationName + " is undefined.");
            }
        }

        // must generate a complete implied structure before
        // any ComponentReferences are resolved.
        generateImpliedStructure();

        // Runs after the implied structure is built, so implied role references are resolved along
        // with the explicit ones.
        Iterator<RoleReference> it = roleReferences.values().iterator();
        while (it.hasNext()) {
            RoleReference rr = it.next();
            ((AbstractRoleReference)rr).establishReference();
        }
    }

    /**
     * Creates a reference to the named Role of the referenced Application.
     */
    protected abstract AbstractRoleReference createRoleReference(
        String roleName)
        throws DeploymentException;

    protected void generateImpliedStructure ()
        throws DeploymentException
    {
        // Roles are read from the Application registered in the system under the resolved
        // application's name. For example, if that application has roles buyer and seller and only
        // buyer is listed, a reference for seller is added, so both names end up in the map.
        Application app = SystemContext.getContext().getSystem().getApplication(
            application.getName());
        Iterator<Role> it = app.getRoles().iterator();
        while (it.hasNext()) {
            Role role = it.next();
            if (roleReferences.get(role.getName()) == null) {
                AbstractRoleReference rr = createRoleReference(role.getName());
                rr.setParent(this);
                roleReferences.put(role.getName(), rr);
            }
        }

        // any attempts to change values will fail
        roleReferences = Collections.unmodifiableMap(roleReferences);
    }

    protected void validate()
        throws DeploymentException
    {
    }

    public FragmentIdentifier getFragmentIdentifier()
    {
        if (fragmentIdentifier == null) {
            // Cached after the first call; it needs the parent. With a root local part shop and an
            // application named bank in namespace urn:a, the pointer part is
            // shop/xmlns(ns=urn:a)ns:bank.
            QName rootName = getRootComponent().getName();
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(rootName.getLocalPart());
            pointerPart.append("/");
            pointerPart.append("xmlns(ns=");
            pointerPart.append(applicationName.getNamespaceURI());
            pointerPart.append(")");
            pointerPart.append("ns:" + applicationName.getLocalPart());
            fragmentIdentifier = new FragmentIdentifier(
                rootName.getNamespaceURI(),
                FragmentIdentifier.Scheme.EOA,
                "applicationReference",
                pointerPart.toString());
        }
        return fragmentIdentifier;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("applicationName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(applicationName);
        sb.append(System.getProperty("line.separator"));
        sb.append("isMyApplication: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(isMyApplication);
        sb.append(System.getProperty("line.separator"));
        sb.append("roleReferences: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(roleReferences);
        return sb.toString();
    }

}
