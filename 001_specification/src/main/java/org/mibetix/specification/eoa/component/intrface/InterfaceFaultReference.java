/*
 * Describes a fault attached to one direction of an interface operation, together with the action
 * URI under which that fault message is sent. It finds its fault by name in the root interface's
 * merged fault map. As a response action, createAction builds a fault context from a WS-Addressing
 * module that carries the action and the related message id. The fault's message is taken from the
 * deployment's registered provider or from the message component's runtime provider. The fragment
 * identifier extends the parent operation's pointer part, and clone yields a parentless copy for
 * reparenting.
 */
package org.mibetix.specification.eoa.component.intrface;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.BusinessFault;
import org.mibetix.specification.eoa.component.intrface.rt.FaultContext;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.ext.feature.ws.addressing.WSAMessageModule;

@SuppressWarnings("unchecked") // cloneable
public final class InterfaceFaultReference extends NestedComponent<Interface, InterfaceOperation>
	implements InterfaceAction.ResponseAction, Cloneable
{
	private QName faultName;
	private String action;
	private InterfaceAction.Direction direction;
	private ElementPolicy elementPolicy;

	/**
	 * The element policy is not checked and may be null; the other three arguments are required.
	 */
	public InterfaceFaultReference(QName faultName, String action, InterfaceAction.Direction direction,
			ElementPolicy elementPolicy)
	{
		if(faultName == null)
			throw new IllegalArgumentException("faultName null");

		if(action == null)
			throw new IllegalArgumentException("action null");

		if(direction == null)
			throw new IllegalArgumentException("direction null");

		this.faultName = faultName;
		this.action = action;
		this.direction = direction;
		this.elementPolicy = elementPolicy;
	}


	public final InterfaceFault getFault()
	{
		// Resolved at each call through the root interface, so inherited faults are found too; it
		// returns null for an unknown name and needs a parent chain.
		return getRootComponent().getFault(faultName);
	}


	public final ElementPolicy getElementPolicy() {
		return elementPolicy;
	}


	public String getAction()
	{
		return action;
	}


	public InterfaceAction.Direction getDirection()
	{
		return direction;
	}


	public ActionContext createAction(ApplicationRT application, String relatesTo)
	{
		// Both null and the empty string are rejected and reach the IllegalArgumentException at
		// the end.
		if(relatesTo != null && !relatesTo.equals(""))
		{
			// The WS-Addressing module carries this reference's action URI and marks the reply as
			// relating to the given message id.
			WSAMessageModule wsamm = new WSAMessageModule(action);
			wsamm.setRelatesTo(relatesTo);

			ActionContext.MessageModules mm =
				new ActionContext.MessageModules(wsamm);

			InterfaceFault interfaceFault = getFault();
			QName faultName = interfaceFault.getName();
			InterfaceMessage am = interfaceFault.getReferencedComponent();

			ComponentDeployment deployment = application.getComponentContext().getDeployment();

			// A provider registered in the deployment under the message name takes precedence over
			// the message component's own runtime provider.
			Message m = (Message)deployment.getProvider(
					RootComponent.ComponentType.MESSAGE, am.getName());

			// Either way cloneDefinition is called, so each fault context gets its own message
			// instead of the shared definition.
			if(m == null)
				m = ((Message)am.getRuntimeProvider()).cloneDefinition();
			else m = m.cloneDefinition();

			return new FaultContext(mm, new BusinessFault(faultName, m));
		}

		throw new IllegalArgumentException("Failed to create response action." +
				" RelatesTo messageID null or empty string");
	}


	final void validate() throws DeploymentException
	{
	}


	/**
	 * FaultReferenceComponent
	 * This component appears in the in or out part of an InterfaceOperation already
	 * identified, thus the pointer part extends the one of the parent operation.
	 * format:
	 * <operation-pointer-part>/<In|Out>/xmlns(ns=<nsURI>)ns:<fault-local-part>
	 *
	 */
	public final FragmentIdentifier getFragmentIdentifier()
	{
		// Cached after the first call; for a parent pointer P, direction OUT and fault {urn:x}f,
		// the pointer part becomes "P/Out/xmlns(ns=urn:x)ns:f".
		if(this.fragmentIdentifier == null)
		{
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
			pointerPart.append("/");
			// Any direction other than IN is written as "Out".
			pointerPart.append(direction == InterfaceAction.Direction.IN ? "In" : "Out");
			pointerPart.append("/");
			pointerPart.append("xmlns(ns=");
			pointerPart.append(faultName.getNamespaceURI());
			pointerPart.append(")");
			pointerPart.append("ns:" + faultName.getLocalPart());

			this.fragmentIdentifier =
				new FragmentIdentifier(
						rootName.getNamespaceURI(),
						FragmentIdentifier.Scheme.EOA, "interfaceFaultReference", pointerPart.toString());
		}

		return fragmentIdentifier;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Field copy that shares the fault name, action and direction, which are not changed after
		// construction.
		InterfaceFaultReference ifr = (InterfaceFaultReference)super.clone();

		if(elementPolicy != null)
			ifr.elementPolicy = (ElementPolicy)elementPolicy.clone();

		// Cleared so the owning operation can reattach the copy through setParent.
		ifr.parent = null;

		return ifr;
	}


	void setParent(InterfaceOperation parent)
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

		sb.append("faultName: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(faultName);
		sb.append(System.getProperty("line.separator"));


		sb.append("action: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(action);
		sb.append(System.getProperty("line.separator"));


		sb.append("direction: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(direction);

		return sb.toString();
	}


	public final int hashCode()
	{
		// Sums the hashes of the same three fields that equals compares; the element policy takes
		// no part.
		return hashCode(faultName) + hashCode(action) +
				hashCode(direction);
	}


	public final boolean equals(Object obj)
	{
		if(obj == this) return true;

		if(!(obj instanceof InterfaceFaultReference)) return false;

		if(faultName != ((InterfaceFaultReference)obj).faultName &&
				(faultName == null || !faultName.equals(((InterfaceFaultReference)obj).faultName))) return false;


		if(action != ((InterfaceFaultReference)obj).action &&
				(action == null || !action.equals(((InterfaceFaultReference)obj).action)))
			return false;


		if(direction != ((InterfaceFaultReference)obj).direction &&
				(direction == null || !direction.equals(((InterfaceFaultReference)obj).direction)))
			return false;

		return true;
	}


	private int hashCode(Object object)
	{
		return object == null ? 0 : object.hashCode();
	}
}
