/*
 * Holds a binding's reference to an interface by name and resolves it to an Interface object on
 * demand. Binding's constructor calls setParent, and Binding.establishReferences later calls
 * establishReference, so setParent must come first: resolution and the fragment identifier both go
 * through the parent. getReferencedComponent returns null until resolution succeeds. Equality and
 * hash codes depend only on the interface name.
 */
package org.mibetix.specification.eoa.component.binding;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.intrface.Interface;

/**
 * This class represents a binding's reference to an
 * <code>Interface</code>.
 * 
 * 
 */
public class InterfaceReference extends
		NestedComponent<Binding, Binding> implements
		ComponentReference<Interface> {
	/**
	 * Interface name
	 */
	protected RootComponent.ComponentName interfaceName;
	/**
	 * Interface
	 */
	protected Interface intrface;

	/**
	 * Creates a new instance.
	 * 
	 * @param interfaceName
	 *            name of interface. Cannot be null.
	 */
	public InterfaceReference(RootComponent.ComponentName interfaceName) {
		super();

		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName null");
		}
		this.interfaceName = interfaceName;
	}

	@Override
	public RootComponent.ComponentName getReferencedComponentName() {
		return interfaceName;
	}

	@Override
	public RootComponent.ComponentType getReferencedComponentType() {
		return RootComponent.ComponentType.INTERFACE;
	}

	@Override
	public Class<Interface> getReferencedComponentClass() {
		return Interface.class;
	}

	/**
	 * Returns the referenced interface.
	 * 
	 * @return referenced interface. Null until the reference is established.
	 */
	public Interface getReferencedComponent() {
		return intrface;
	}

	/**
	 * Reference resolution
	 * 
	 * @exception DeploymentException
	 *                failure
	 */
	final void establishReference() throws DeploymentException {
		// Resolution happens once. Later calls return without querying the component context
		// again.
		if (intrface != null) {
			return;
		}
		// The parent is the only path to the root component and its component context, so
		// resolution cannot go on without it.
		if (parent == null) {
			throw new IllegalStateException("parent null");
		}
		// Passes this reference so the context can look up by the name, type and class that the
		// three getters above expose.
		intrface = getRootComponent().getComponentContext()
				.findReferencedComponent(this);
		// An unresolved name fails deployment, and intrface stays null, so a later call tries the
		// lookup again.
		if (intrface == null) {
			throw new DeploymentException("ComponentReference '"
					+ getFragmentIdentifier()
					+ "' is invalid. "
					+ "Referenced Interface "
					+ interfaceName
					+ " is undefined.");
		}
	}

	public FragmentIdentifier getFragmentIdentifier() {
		if (fragmentIdentifier == null) {
			QName rootName = getRootComponent().getName();

			// Copies the parent binding's pointer part unchanged. Only the type label
			// "bindingInterfaceReference" sets this identifier apart from the binding's own.
			String pointerPart = parent.getFragmentIdentifier()
					.getPointerPart();

			fragmentIdentifier = new FragmentIdentifier(
					rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
					"bindingInterfaceReference", pointerPart.toString());
		}
		return fragmentIdentifier;
	}

	void setParent(Binding parent) {
		this.parent = parent;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("interfaceName: ");
		sb.append(interfaceName);
		return sb.toString();
	}

	public int hashCode() {
		return hashCode(interfaceName);
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof InterfaceReference)) {
			return false;
		}
		// Matches when the names are the same object or equal, which keeps equals consistent with
		// hashCode.
		if (interfaceName != ((InterfaceReference) obj).interfaceName
				&& (interfaceName == null || !interfaceName
						.equals(((InterfaceReference) obj).interfaceName))) {
			return false;
		}
		return true;
	}

	private int hashCode(Object object) {
		return object == null ? 0 : object.hashCode();
	}
}
