package org.mibetix.specification.eoa.component.binding;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

/**
 * This class represents an abstract binding fault.
 * 
 */
public abstract class BindingFault extends NestedComponent<Binding, Binding> {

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
	 * @param elementPolicy
	 *            element policy. May be null.
	 */
	public BindingFault(QName faultName, ElementPolicy elementPolicy) {
		super();

		if (faultName == null) {
			throw new IllegalArgumentException("faultName null");
		}
		this.faultName = faultName;

		this.elementPolicy = elementPolicy;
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
	 * returns the element policy of this fault.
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
	 * Built on first call and then cached. Binding {urn:x}B with fault {urn:y}F gives namespace
	 * urn:x and pointer part B/F; the fault's namespace is not used.
	 */
	public FragmentIdentifier getFragmentIdentifier() {
		if (fragmentIdentifier == null) {
			QName rootName = getRootComponent().getName();

			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(rootName.getLocalPart());
			pointerPart.append("/");
			pointerPart.append(faultName.getLocalPart());
			fragmentIdentifier = new FragmentIdentifier(
					rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
					"bindingFault",
					pointerPart.toString());
		}
		return fragmentIdentifier;
	}

	/**
	 * Package-private; called by the Binding constructor for each fault.
	 */
	void setParent(Binding parent) {
		this.parent = parent;
	}
}
