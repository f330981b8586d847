package org.mibetix.specification.eoa.component.binding;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;

/**
 * This class represents an implementation specific extension of an underlying
 * protocol.
 * 
 * 
 */
public abstract class UnderlyingProtocol extends
		NestedComponent<Binding, Binding> {
	/**
	 * Underlying protocol
	 */
	protected String protocolType;

	/**
	 * Creates a new instance.
	 * 
	 * @param protocolType
	 *            underlying protocol type. Not null.
	 */
	public UnderlyingProtocol(String protocolType) {
		super();
		if (protocolType == null) {
			throw new IllegalArgumentException("protocolType null");
		}
		this.protocolType = protocolType;
	}

	/**
	 * Built on first call and then cached. Binding {urn:x}B with protocol type P gives pointer
	 * part B/P.
	 */
	public FragmentIdentifier getFragmentIdentifier() {
		if (fragmentIdentifier == null) {
			QName rootName = getRootComponent().getName();

			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(rootName.getLocalPart());
			pointerPart.append("/");
			pointerPart.append(protocolType);
			fragmentIdentifier = new FragmentIdentifier(
					rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
					"bindingUnderlyingProtocol", pointerPart.toString());
		}
		return fragmentIdentifier;
	}

	/**
	 * returns the underlying protocol type.
	 * 
	 * @return underlying protocol type.
	 */
	public String getProtocolType() {
		return protocolType;
	}

	/**
	 * Package-private; called by the Binding constructor.
	 */
	void setParent(Binding parent) {
		this.parent = parent;
	}
}
