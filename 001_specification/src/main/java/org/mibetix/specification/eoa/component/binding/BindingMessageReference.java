package org.mibetix.specification.eoa.component.binding;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

/**
 * This class represents an abstract binding message reference.
 * <p>
 * 
 */
public abstract class BindingMessageReference extends
		NestedComponent<Binding, BindingOperation> implements BindingAction {

	/**
	 * Message direction
	 */
	protected InterfaceAction.Direction direction;
	/**
	 * Element policy
	 */
	protected ElementPolicy elementPolicy;

	/**
	 * Creates a new instance.
	 * 
	 * @param direction
	 *            message direction. Cannot be null.
	 * @param elementPolicy
	 *            element policy. May be null.
	 */
	public BindingMessageReference(InterfaceAction.Direction direction,
			ElementPolicy elementPolicy) {
		super();

		if (direction == null) {
			throw new IllegalArgumentException("direction null");
		}
		this.direction = direction;
		this.elementPolicy = elementPolicy;
	}

	/**
	 * returns the message direction
	 * 
	 * @return message direction. Never null.
	 */
	public InterfaceAction.Direction getDirection() {
		return direction;
	}

	/**
	 * returns the element policy of this message element.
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
	 * Built on first call and then cached. Binding {urn:x}B with operation {urn:o}op gives
	 * B/xmlns(ns=urn:o)ns:op/In; any direction other than IN gives Out.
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

			fragmentIdentifier = new FragmentIdentifier(
					rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
					"bindingMessageReference", pointerPart.toString());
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
