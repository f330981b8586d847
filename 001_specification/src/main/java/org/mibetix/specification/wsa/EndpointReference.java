package org.mibetix.specification.wsa;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This class abstracts the information in a Web Services Addressing 
 * wsa:EndpointReference element: the address and its reference parameters.
 */

public class EndpointReference implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String address;
	
	protected Set<Element> referenceParameters;
	
	public EndpointReference(String address) {
		this.address = address;
	}
	
	public EndpointReference(String address, Set<Element> referenceParameters)
	{
		this.address = address;
		this.referenceParameters = referenceParameters;
	}

	public String getAddress() {
		return address;
	}
	
	public Set<Element> getReferenceParameters() {
		if ( referenceParameters == null) {
			// With no reference parameters, an immutable empty set is returned, so callers never
			// see null but cannot add to it.
			return Collections.EMPTY_SET;
		}
		else {
			// The stored set itself is returned, so caller changes show here.
			return referenceParameters;
		}
	}
}
