package org.mibetix.specification.eoa.component.binding;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

/**
 * This class represents an abstract binding operation.
 * 
 * 
 */
public abstract class BindingOperation extends
		NestedComponent<Binding, Binding> {
	/**
	 * Name
	 */
	protected QName name;
	/**
	 * Input message reference
	 */
	protected BindingMessageReference inputMessageReference;
	/**
	 * Output message reference
	 */
	protected BindingMessageReference outputMessageReference;
	/**
	 * Fault references
	 */
	protected Map<QName, ? extends BindingFaultReference> faultReferences;
	/**
	 * Element policy
	 */
	protected ElementPolicy elementPolicy;

	/**
	 * The input reference is required and the output reference is optional. The fault reference
	 * map is kept as given and not wrapped, so later changes to it by the caller show through.
	 */
	public BindingOperation(QName name,
			BindingMessageReference inputMessageReference,
			BindingMessageReference outputMessageReference,
			Map<QName, ? extends BindingFaultReference> faultReferences,
			ElementPolicy elementPolicy) {
		super();

		if (name == null) {
			throw new IllegalArgumentException("name null");
		}
		this.name = name;

		if (inputMessageReference == null) {
			throw new IllegalArgumentException("inputMessageReference null");
		}
		this.inputMessageReference = inputMessageReference;

		if (faultReferences == null) {
			throw new IllegalArgumentException("faultReferences null");
		}
		this.faultReferences = faultReferences;

		this.outputMessageReference = outputMessageReference;
		this.elementPolicy = elementPolicy;
	}

	/**
	 * returns the operation name
	 * 
	 * @return operation name. Never null.
	 */
	public QName getName() {
		return name;
	}

	/**
	 * returns the input message reference
	 * 
	 * @return input message reference.
	 */
	public BindingMessageReference getInputMessageReference() {
		return inputMessageReference;
	}

	/**
	 * returns the output message reference.
	 * 
	 * @return output message reference. May be null.
	 */
	public BindingMessageReference getOutputMessageReference() {
		return outputMessageReference;
	}

	/**
	 * Returns the namesake fault reference
	 * 
	 * @return namesake fault reference. Returns null if this operation
	 *         defines no fault reference with name <code>faultName</code>.
	 */
	public BindingFaultReference getFaultReference(QName faultName) {
		if (faultReferences == null) {
			return null;
		}
		return faultReferences.get(faultName);
	}

	/**
	 * Returns all nested fault references.
	 * 
	 * @return collection of fault references. Never returns null.
	 */
	public Collection<? extends BindingFaultReference> getFaultReferences() {
		if (faultReferences == null) {
			return Collections.emptyList();
		}
		return faultReferences.values();
	}

	/**
	 * returns the element policy of this operation.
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
	 * Built on first call and then cached. Binding {urn:x}B with operation {urn:o}op gives pointer
	 * part B/xmlns(ns=urn:o)ns:op.
	 */
	public FragmentIdentifier getFragmentIdentifier() {
		if (fragmentIdentifier == null) {
			QName rootName = getRootComponent().getName();

			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(rootName.getLocalPart());
			pointerPart.append("/");
			pointerPart.append("xmlns(ns=");
			pointerPart.append(name.getNamespaceURI());
			pointerPart.append(")");
			pointerPart.append("ns:" + name.getLocalPart());

			fragmentIdentifier = new FragmentIdentifier(
					rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
					"bindingOperation", pointerPart.toString());
		}
		return fragmentIdentifier;
	}

	/**
	 * Passes the parent link down to the nested message and fault references, so that their root
	 * lookups and fragment identifiers work. The Binding constructor calls this.
	 */
	void setParent(Binding parent) {
		this.parent = parent;
		if (inputMessageReference != null)
			inputMessageReference.setParent(this);
		if (outputMessageReference != null)
			outputMessageReference.setParent(this);
		if (faultReferences != null) {
			for (BindingFaultReference faultReference : faultReferences.values()) {
				faultReference.setParent(this);
			}
		}
	}
}
