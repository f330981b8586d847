/*
 * DOM element for one policy assertion, with a qualified-name type, a settable supported flag and
 * a nested policy expression.
 */
package org.mibetix.specification.eoa.component.policy.rt;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public interface PolicyAssertion extends Element {

	public abstract QName getType();

	public abstract void setIsSupported(final boolean isSupported);

	public abstract boolean isSupported();

	public abstract PolicyExpression getNestedExpression();

}
