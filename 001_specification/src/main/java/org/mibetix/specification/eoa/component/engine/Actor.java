package org.mibetix.specification.eoa.component.engine;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.application.Role;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.service.Service;

/**
 * <p>
 * An actor of an <code>Engine</code>: a reference to the <code>Service</code> which performs a role of the
 * application implemented by the engine.
 * </p>
 */
public final class Actor extends NestedComponent<Engine, Engine> implements ComponentReference<Service> {

	// member variables
	private boolean referencesEstablished;

	/**
	 * name of the role in the Application
	 */
	private String roleName;

	/**
	 * Name of the referenced Service.
	 */
	private RootComponent.ComponentName serviceName;

	/**
	 * Reference to the Service component performing the role.
	 */
	private Service service;

	/**
	 * The role this Actor points to in the Application.
	 */
	private Role role;

	// constructors

	/**
	 * <p>
	 * The <code>Actor</code> constructor method sets the role name and the name of the referenced service.
	 * </p>
	 *
	 * @param roleName points to the name of the role in the application
	 * @param serviceName The name of the service this <code>Actor</code> represents.
	 */
	public Actor(String roleName, RootComponent.ComponentName serviceName) {
		// Both names are required; together they are the identity used by equals and hashCode.
		if (roleName == null) {
			throw new IllegalArgumentException("roleName null");
		}
		this.roleName = roleName;
		if (serviceName == null) {
			throw new IllegalArgumentException("serviceName null");
		}
		this.serviceName = serviceName;
	}

	// interface (public) methods

	/**
	 * <p>
	 * Give you the name of the role in the application
	 * </p>
	 *
	 * @return string representing the name
	 */
	public String getRoleName() {
		return roleName;
	}

	/**
	 * <p>
	 * Gives you the name of the  service that it refers to.
	 * </p>
	 *
	 * @return The name of this services component that is being referred to.
	 */
	public RootComponent.ComponentName getReferencedComponentName() {
		return serviceName;
	}

	public RootComponent.ComponentType getReferencedComponentType() {
		return RootComponent.ComponentType.SERVICE;
	}

	/**
	 * <p>
	 * Returns the service we have just referenced on this <code>Actor</code>.
	 * </p>
	 *
	 * @return the <code>Service</code> we are referring to.
	 */
	public Service getReferencedComponent() {
		return service;
	}

	public Class<Service> getReferencedComponentClass() {
		return Service.class;
	}

	/**
	 * Returns the role this Actor references.
	 * @return role
	 */
	public Role getRole() {
		return role;
	}
	/**
	 * <p>
	 * Resolves the referenced service and the role on the engine's application and stores them. The service is made
	 * available via the <code>getReferencedComponent()</code> method.
	 * </p>
	 *
	 * @throws DeploymentException if the referenced service or role is undefined.
	 */
	final void establishReference() throws DeploymentException {

		// The flag is set only after both the service and the role resolve, so a failed call is
		// retried in full next time.
		if (referencesEstablished) {
			return;
		}

		// The parent is set by the Engine constructor; the component context is reached through
		// the root component.
		if (parent == null) {
			throw new IllegalStateException("parent null");
		}

		this.service = getRootComponent().getComponentContext().findReferencedComponent(this);

		if (service == null) {
			throw new DeploymentException(
					"ComponentReference '" + getFragmentIdentifier() + "' is invalid. " +
							"Referenced service " + serviceName + " is undefined.");
		}

		// Needs the engine's application reference already established; Engine.establishReferences
		// resolves it before the actors.
		Application application = rootComponent.getApplicationReference().getReferencedComponent();
		role = application.getRole(roleName);
		if (role == null) {
			throw new DeploymentException(
					"ComponentReference '" + getFragmentIdentifier() + "' is invalid. " +
							"Referenced role " + roleName + " not defined on Application "+application.getName()+".");
		}
		referencesEstablished = true;
	}

	/**
	 * <p>
	 * This validates the <code>Actor</code> at deployment time.
	 * </p>
	 *
	 * @throws DeploymentException This exception is thrown if the Actor's service doesn't
	 * implement the interface on the referenced role.
	 */
	final void validate() throws DeploymentException {

		// Requires establishReference to have run, since service and role are null until then.
		Interface serviceInterface = service.getInterfaceReference().getReferencedComponent();
		Interface roleInterface = role.getReferencedComponent();
		// The service must implement the very interface the role references, compared with equals.
		if (!roleInterface.equals(serviceInterface)) {
			throw new DeploymentException("ServiceReference with fragmentIdentifier '" + fragmentIdentifier +
					"' is invalid. Referenced service " + service.getName() +
					" must implement interface on referenced role." +
					" for 'myService' MUST NOT reference more than one service. Found: " + serviceInterface.getName() +
					". Expected: " + roleInterface.getName());
		}
	}

	public FragmentIdentifier getFragmentIdentifier() {
		// Built on first call and cached; requires the parent. A parent pointer part "orders" and
		// role name "buyer" give the pointer part "orders/buyer".
		if (fragmentIdentifier == null) {
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(this.parent.getFragmentIdentifier().getPointerPart());
			pointerPart.append("/");
			pointerPart.append(roleName);

			this.fragmentIdentifier =
					new FragmentIdentifier(rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
							"actor", pointerPart.toString());
		}
		return fragmentIdentifier;
	}

	void setParent(Engine parent) {
		this.parent = parent;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("roleName: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(roleName);
		sb.append(System.getProperty("line.separator"));
		sb.append("serviceName: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(serviceName);
		return sb.toString();
	}

	public int hashCode() {
		return hashCode(roleName) + hashCode(serviceName);
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Actor)) {
			return false;
		}
		// The constructor rejects null for both fields, so the null branches here never apply to a
		// constructed actor.
		if ((roleName != ((Actor) obj).roleName) && ((roleName == null) || (!roleName.equals(((Actor) obj).roleName)))) {
			return false;
		}
		if ((serviceName != ((Actor) obj).serviceName) &&
				((serviceName == null) || (!serviceName.equals(((Actor) obj).serviceName)))) {
			return false;
		}

		return true;
	}

	private int hashCode(Object object) {
		return object == null ? 0 : object.hashCode();
	}

}
