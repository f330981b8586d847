/*
 * Base runtime for an application: it keeps references to applications keyed by name, and its
 * deploy method drives their resolution. deploy records the component context and then calls
 * establishReferences. That step first adds a reference to this application itself if none was
 * supplied, freezes the map and asks each reference to resolve, after which validate runs over the
 * same references. Subclasses supply the self reference through createMyApplicationReference, and
 * getRuntimeProvidable looks the Application definition up from the system context by name.
 */
package org.mibetix.specification.eoa.component.application.rt;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.ext.RootExtension;
import org.mibetix.specification.eoa.ext.application.ApplicationFactory;
import org.mibetix.specification.eoa.system.SystemContext;

public abstract class AbstractApplicationRT extends RootExtension.AbstractRootExtension
    implements ApplicationRT
{
    protected FragmentIdentifier
        fragmentIdentifier;

    protected RootComponent.ComponentName
        componentName; // immutable

    // maps QNames to AbstractApplicationReference objects
    protected Map<QName, ApplicationReference>
        applicationReferences;

    // ComponentContext for all Components in this AbstractApplicationRT
    // and its children
    protected ComponentContext
        componentContext;

    // set to null while deploying
    private Boolean
        isDeployed = Boolean.FALSE;

    public AbstractApplicationRT (
        ApplicationFactory factory,
        ApplicationRT.Provider provider,
        RootComponent.ComponentName applicationName,
        Map<QName, ApplicationReference> applicationReferences)
    {
        super(factory, provider);

        if (applicationName == null) {
            throw new IllegalArgumentException("componentName null");
        }
        this.componentName = applicationName;

        fragmentIdentifier = new FragmentIdentifier(
            applicationName.getNamespaceURI(),
            FragmentIdentifier.Scheme.EOA,
            "applicationRT",
            applicationName.getLocalPart());

        if (applicationReferences == null) {
            throw new IllegalArgumentException("applicationReferences null");
        }
        // The caller's map is kept, not copied; generateImpliedStructure may later add to it
        // before replacing this field with an unmodifiable view.
        this.applicationReferences = applicationReferences;

        Iterator it = applicationReferences.values().iterator();
        while (it.hasNext()) {
            Object value = it.next();
            // Every value must be an AbstractApplicationReference, because setParent,
            // establishReference and validate are reached through that class; any other type is
            // rejected here instead of failing later on a cast.
            if (value instanceof AbstractApplicationReference) {
                ((AbstractApplicationReference)value).setParent(this);
            }
            else {
                throw new IllegalArgumentException("This impl expects instances of "
                    + AbstractApplicationReference.class.getName());
            }
        }
    }

    public Application getRuntimeProvidable()
    {
        // Not cached: each call asks the system context for the application registered under this
        // runtime's name.
        return SystemContext.getContext().getSystem().getApplication(
            componentName);
    }

    public ApplicationReference getApplicationReference(
        QName referenceName)
    {
        if (applicationReferences == null) {
            return null;
        }
        return applicationReferences.get(
            referenceName);
    }

    /**
     * @return Collection  of
     * ApplicationReference objects.
     */
    public Collection<ApplicationReference> getApplicationReferences()
    {
        if (applicationReferences == null) {
            return Collections.EMPTY_LIST;
        }
        else {
            return applicationReferences.values();
        }
    }

    public RootComponent.ComponentName getName()
    {
        return componentName;
    }

    public RootComponent.ComponentType getComponentType()
    {
        return RootComponent.ComponentType.APPLICATION;
    }

    public ComponentContext getComponentContext()
    {
        return componentContext;
    }

    public synchronized void deploy (
        ComponentContext componentContext)
        throws DeploymentException
    {
        // The flag has three states: FALSE means not yet deployed, null means deploying, TRUE
        // means done. The null check stops a re-entrant call on the same thread, which
        // synchronized alone would let through. If establishReferences or validate throws, the
        // flag stays null, so later deploy calls return at once and isDeployed reports false.
        if (isDeployed == null ||
            isDeployed.booleanValue()) {
            return;
        }
        isDeployed = null;

        // Stored before resolving, because references reach the context through
        // getRootComponent().getComponentContext().
        this.componentContext = componentContext;

        // establish component references
        // implied references will be set
        establishReferences();

        // Runs only after establishReferences, so each reference's validate sees its resolved
        // application.
        validate();

        isDeployed = Boolean.TRUE;
    }

    /**
     * @return true once deploy() has completed successfully.
     */
    public synchronized boolean isDeployed()
    {
        return isDeployed == null ? false : isDeployed.booleanValue();
    }

    protected final void validate ()
        throws DeploymentException
    {
        Iterator<ApplicationReference> it = applicationReferences.values().iterator();
        while (it.hasNext()) {
            ApplicationReference nestedComponent =
                it.next();
            ((AbstractApplicationReference)nestedComponent).validate();
        }
    }


    /**
     * @throws DeploymentException if a reference cannot be resolved.
     */
    protected void establishReferences ()
        throws DeploymentException
    {
        // must generate a complete implied structure before
        // any ComponentReferences are resolved.
        generateImpliedStructure();

        Iterator<ApplicationReference> it = applicationReferences.values().iterator();
        while (it.hasNext()) {
            ApplicationReference nestedComponent =
                it.next();
            ((AbstractApplicationReference)nestedComponent).establishReference();
        }
    }

    protected abstract AbstractApplicationReference createMyApplicationReference ()
        throws DeploymentException;

    /**
     * Creates the reference to this application, if it is missing,
     * and makes the reference map unmodifiable.
     */
    protected void generateImpliedStructure ()
        throws DeploymentException
    {
        // The self reference is keyed by componentName. When the caller supplied none, the
        // subclass creates one and it gets this runtime as parent, just as the constructor does
        // for supplied references.
        ApplicationReference self = getApplicationReference(componentName);
        if (self == null) {
            self = createMyApplicationReference();
            ((AbstractApplicationReference)self).setParent(this);
            applicationReferences.put(componentName, self);
        }

        // any attempts to change values will fail
        applicationReferences = Collections.unmodifiableMap(applicationReferences);
    }


    // impl RootExtension
    public FragmentIdentifier getFragmentIdentifier()
    {
        return fragmentIdentifier;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("applicationName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(componentName);
        sb.append(System.getProperty("line.separator"));
        sb.append("applicationReferences: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(applicationReferences);
        return sb.toString();
    }
}
