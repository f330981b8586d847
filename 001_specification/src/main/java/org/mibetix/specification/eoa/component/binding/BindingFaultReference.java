package org.mibetix.specification.eoa.component.binding;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

/**
 * This class represents an abstract binding fault reference.
 * 
 */
public abstract class BindingFaultReference extends
		NestedComponent<Binding, BindingOperation> implements BindingAction {

	/**
	 * Direction
	 */
	protected InterfaceAction.Direction direction;
	/**
	 * Fault name
	 */
	protected QName faultName;
	/**
	 * Element policy
	 */
	protected ElementPolicy elementPolicy;

	/**
	 * Creates a new instance.
	 * 
	 * @param faultName
	 *            fault name. Cannot be null.
	 * @param direction
	 *            fault direction. Cannot be null.
	 * @param elementPolicy
	 *            element policy. May be null.
	 */
	public BindingFaultReference(QName faultName, InterfaceAction.Direction direction,
			ElementPolicy elementPolicy) {
		super();

		if (faultName == null) {
			throw new IllegalArgumentException("faultName null");
		}
		this.faultName = faultName;

		if (direction == null) {
			throw new IllegalArgumentException("direction null");
		}
		this.direction = direction;

		this.elementPolicy = elementPolicy;
	}

	/**
	 * returns the associated fault
	 * 
	 * @return fault. Returns null if the fault is undeclared on the binding.
	 */
	public BindingFault getFault() {
		// Looked up again through the root binding on every call, not cached.
		return getRootComponent().getFault(faultName);
	}

	/**
	 * returns the fault name
	 * 
	 * @return fault name. Never null.
	 */
	public QName getFaultName() {
		return faultName;
	}

	/**
	 * returns the fault direction
	 * 
	 * @return fault direction. Never null.
	 */
	public InterfaceAction.Direction getDirection() {
		return direction;
	}

	/**
	 * returns the element policy of this fault element.
	 * 
	 * @return element policy. May be null.
	 */
	public ElementPolicy getElementPolicy() {
		return elementPolicy;
	}

	public String toString() {
		return null;
	}

	public int hashCode() {
		return -1;
	}

	public boolean equals(Object obj) {
		return false;
	}

	/**
	 * Built on first call and then cached. The direction segment is In for direction IN, else Out.
	 * For binding {urn:x}B, operation {urn:o}op and fault F, the pointer part is
	 * B/xmlns(ns=urn:o)ns:op/Out/F. The fault name is this reference's own, so the fault need not
	 * be declared on the binding.
	 */
	public FragmentIdentifier getFragmentIdentifier() {
		if (fragmentIdentifier == null) {
			QName rootName = getRootComponent().getName();

			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(rootName.getLocalPart());
			pointerPart.append("/");
			pointerPart.append("xmlns(ns=");
			pointerPart.append(parent.getName().getNamespaceURI());
			pointerPart.append(")");
			pointerPart.append("ns:" + parent.getName().getLocalPart());
			pointerPart.append("/");
			pointerPart.append(direction == InterfaceAction.Direction.IN ? "In" : "Out");
			pointerPart.append("/");
			pointerPart.append(faultName.getLocalPart());

			fragmentIdentifier = new FragmentIdentifier(
					rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
					"bindingFaultReference", pointerPart.toString());
		}
		return fragmentIdentifier;
	}

	/**
	 * Package-private; called from BindingOperation.setParent.
	 */
	void setParent(BindingOperation parent) {
		this.parent = parent;
	}
}
