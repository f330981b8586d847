package org.mibetix.specification.eoa.component.engine;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.Application;

/**
 * <p>
 * This class represents the reference from an <code>Engine</code> to the <code>Application</code> it implements.
 * </p>
 */
public final class ApplicationReference extends NestedComponent<Engine, Engine>
        implements ComponentReference<Application> {

    /**
     * Name of the referenced <code>Application</code>.
     */
    private RootComponent.ComponentName applicationName;

    /**
     * <code>Application</code> that has been found when deploying the system.
     */
    private Application application;

    /**
     * <p>
     * The <code>ApplicationReference</code> constructor method sets the name of the referenced application.
     * </p>
     *
     * @param applicationName The name of the application this <code>ApplicationReference</code> refers to.
     */
    public ApplicationReference(RootComponent.ComponentName applicationName) {
        // A null name is accepted here; equals and hashCode treat null as an ordinary value.
        this.applicationName = applicationName;
    }

    // interface methods

    /**
     * <p>
     * This gets the name of the application that this <code>ApplicationReference</code> refers to.
     * </p>
     *
     * @return The name of the application that was referred to.
     */
    public RootComponent.ComponentName getReferencedComponentName() {
        return applicationName;
    }

    public RootComponent.ComponentType getReferencedComponentType() {
        return RootComponent.ComponentType.APPLICATION;
    }

    /**
     * <p>
     * This gets the application that this <code>ApplicationReference</code> refers to.
     * </p>
     *
     * @return The referenced application, or <code>null</code> if the reference is not yet established.
     */
    public Application getReferencedComponent() {
        return application;
    }

    /**
     * <p>
     * This method finds the application referenced by this <code>ApplicationReference</code> and stores it.
     * </p>
     *
     * @throws DeploymentException This will be thrown if the referenced <code>Application</code> is undefined.
     */
    protected void establishReference() throws DeploymentException {
        // A non-null application serves as the established flag; a failed lookup leaves it null,
        // so the next call looks up again.
        if (application != null) {
            return;
        }
        // Set by the Engine constructor; the component context comes from the root component
        // reached through it.
        if (parent == null) {
            throw new IllegalStateException("parent null");
        }
        application = getRootComponent().getComponentContext().findReferencedComponent(this);
        if (application == null) {
            throw new DeploymentException(
                    "ComponentReference '" + getFragmentIdentifier() + "' is invalid. " +
                            "Referenced Application " + applicationName + " is undefined.");
        }
    }

    public FragmentIdentifier getFragmentIdentifier() {
        // Built on first call and cached; needs the parent set.
        if (fragmentIdentifier == null) {
            QName rootName = getRootComponent().getName();
            // The pointer part is the root's local part, the same as the engine's own pointer
            // part; only the type "applicationReference" differs.
            String pointerPart = rootName.getLocalPart();
            fragmentIdentifier =
                    new FragmentIdentifier(rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
                            "applicationReference", pointerPart.toString());
        }
        return fragmentIdentifier;
    }

    public Class<Application> getReferencedComponentClass() {
        return Application.class;
    }

    protected void setParent(Engine parent) {
        this.parent = parent;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("applicationName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(applicationName);
        return sb.toString();
    }

    public int hashCode() {
        return hashCode(applicationName);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ApplicationReference)) {
            return false;
        }
        // Identity rests on the application name alone, matching hashCode.
        if ((applicationName != ((ApplicationReference) obj).applicationName)
                && ((applicationName == null) || (!applicationName.equals(
                                          ((ApplicationReference) obj).applicationName)))) {
            return false;
        }
        return true;
    }

    private int hashCode(Object object) {
        return object == null ? 0 : object.hashCode();
    }

}
