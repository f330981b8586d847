/*
 * Names one fault of an interface and refers by name to the message component that carries it.
 * establishReference resolves that message through the root interface's component context, which
 * needs a parent set through setParent first. The fragment identifier is built lazily from the
 * parent interface's name and the fault name. clone produces a parentless copy that Interface
 * reattaches when it inherits the fault. Equality and hashing use only the fault name and the
 * message name.
 */
package org.mibetix.specification.eoa.component.intrface;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

/**
 * An EOA Fault
 *
 */
@SuppressWarnings("unchecked") // Cloneable
public final class InterfaceFault extends NestedComponent<Interface, Interface>
	implements ComponentReference<InterfaceMessage>, Cloneable
{
	private QName name;
	private RootComponent.ComponentName interfaceMessageName;
	/**
	 * Null until establishReference succeeds, and shared with any clone made after that.
	 */
	private InterfaceMessage interfaceMessage;
	private ElementPolicy elementPolicy;


	/**
	 * @param name name of the fault
	 * @param interfaceMessageName name of the referenced message
	 * @param elementPolicy policy of the fault, may be null
	 */
	public InterfaceFault(QName name, RootComponent.ComponentName interfaceMessageName, ElementPolicy elementPolicy)
	{
		if (name == null)
			throw new IllegalArgumentException("name null");

		if (interfaceMessageName == null)
			throw new IllegalArgumentException("interfaceMessageName null");

		this.name = name;
		this.interfaceMessageName = interfaceMessageName;
		this.elementPolicy = elementPolicy;
	}


	public final QName getName()
	{
		return name;
	}


	public RootComponent.ComponentName getReferencedComponentName()
	{
		return interfaceMessageName;
	}


	public RootComponent.ComponentType getReferencedComponentType()
	{
		return RootComponent.ComponentType.MESSAGE;
	}


	/**
	 * Returns null before establishReference has run.
	 */
	public InterfaceMessage getReferencedComponent()
	{
		return interfaceMessage;
	}


	public Class<InterfaceMessage> getReferencedComponentClass()
	{
		return InterfaceMessage.class;
	}


	public final ElementPolicy getElementPolicy() {
		return elementPolicy;
	}


	final void establishReference() throws DeploymentException
	{
		// Returns at once once the message is resolved, so repeated calls do no work.
		if(interfaceMessage != null) return;

		// The parent is needed because the context is reached through getRootComponent.
		if(parent == null)
			throw new IllegalStateException("parent null");

		// Passes this fault itself as the reference, so the context looks up
		// getReferencedComponentName with type MESSAGE.
		interfaceMessage = getRootComponent()
				.getComponentContext().findReferencedComponent(this);

		if (interfaceMessage == null) {
			throw new DeploymentException("ComponentReference '" + getFragmentIdentifier() +
					"' is invalid. Referenced message " + interfaceMessageName + " is undefined.");
		}
	}


	final void validate() throws DeploymentException
	{
	}


	/**
	 * FaultComponent
	 * format: <interface-local-part>/xmlns(ns=<nsURI>)ns:<fault-local-part>
	 * example:
	 * widget/xmlns(ns=http://widgets.example)ns:widgetUpdateFault
	 *
	 */
	public final FragmentIdentifier getFragmentIdentifier()
	{
		// Computed on the first call and cached; it needs a parent to reach the root interface's
		// name.
		if(this.fragmentIdentifier == null)
		{
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(rootName.getLocalPart());
			pointerPart.append("/");
			pointerPart.append("xmlns(ns=");
			pointerPart.append(name.getNamespaceURI());
			pointerPart.append(")");
			pointerPart.append("ns:" + name.getLocalPart());

			// The identifier uses the interface's namespace, while the fault's own namespace
			// appears only inside the pointer part.
			this.fragmentIdentifier =
				new FragmentIdentifier(
						rootName.getNamespaceURI(),
						FragmentIdentifier.Scheme.EOA, "interfaceFault", pointerPart.toString());
		}

		return fragmentIdentifier;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Field copy: the name, message name and resolved message are shared with the original.
		InterfaceFault ifault = (InterfaceFault)super.clone();

		// The element policy is cloned so the copy can have its own.
		if(elementPolicy != null)
			ifault.elementPolicy = (ElementPolicy)elementPolicy.clone();

		// The copy must get a new parent through setParent before establishReference or
		// getFragmentIdentifier can use it.
		ifault.parent = null;

		return ifault;
	}


	void setParent(Interface parent)
	{
		this.parent = parent;
	}


	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("name: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(name);
		sb.append(System.getProperty("line.separator"));


		sb.append("interfaceMessageName: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(interfaceMessageName);


		return sb.toString();
	}


	public final int hashCode()
	{
		return hashCode(name) + hashCode(interfaceMessageName);
	}


	/**
	 * Ignores the element policy and the resolved message; Interface relies on this when it
	 * decides whether an inherited fault clashes.
	 */
	public final boolean equals(Object obj)
	{
		if(obj == this) return true;

		if(!(obj instanceof InterfaceFault)) return false;

		if(name != ((InterfaceFault)obj).name &&
				(name == null || !name.equals(((InterfaceFault)obj).name))) return false;


		if(interfaceMessageName != ((InterfaceFault)obj).interfaceMessageName &&
				(interfaceMessageName == null || !interfaceMessageName.equals(((InterfaceFault)obj).interfaceMessageName)))
			return false;

		return true;
	}


	private int hashCode(Object object)
	{
		return object == null ? 0 : object.hashCode();
	}
}
