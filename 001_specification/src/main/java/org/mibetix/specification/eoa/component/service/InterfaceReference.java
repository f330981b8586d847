/*
 * Holds the name of the Interface a Service uses and, once establishReference runs, the Interface
 * found through the root component's context. The owning Service sets itself as parent in its
 * constructor. Resolution needs that parent and otherwise throws, and getReferencedComponent
 * returns null until resolution succeeds. Equality and hashing depend only on the interface name.
 */
package org.mibetix.specification.eoa.component.service;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.intrface.Interface;

/**
 * Reference to an Interface.
 */
public final class InterfaceReference extends NestedComponent<Service, Service>
		implements ComponentReference<Interface>
	{
	private RootComponent.ComponentName interfaceName;
	private Interface intrface;

	/**
	 * A null name is rejected here, so interfaceName is never null after construction.
	 */
	public InterfaceReference(RootComponent.ComponentName interfaceName)
		{
		if (interfaceName == null)
			{
			throw new IllegalArgumentException("interfaceName null");
			}
		this.interfaceName = interfaceName;
		}

	public RootComponent.ComponentName getReferencedComponentName()
		{
		return interfaceName;
		}

	public RootComponent.ComponentType getReferencedComponentType()
		{
		return RootComponent.ComponentType.INTERFACE;
		}

	public Class<Interface> getReferencedComponentClass()
		{
		return Interface.class;
		}

	public Interface getReferencedComponent()
		{
		return intrface;
		}

	/**
	 * Once an Interface has been found, later calls return at once. A lookup that returns null
	 * becomes a DeploymentException naming this reference's fragment identifier and the missing
	 * interface name.
	 */
	final void establishReference()
			throws DeploymentException
		{
		if (intrface != null)
			{
			return;
			}
		if (this.parent == null)
			{
			throw new IllegalStateException("parent null");
			}
		intrface = this.getRootComponent().getComponentContext()
				.findReferencedComponent(this);
		if (intrface == null)
			{
			throw new DeploymentException("ComponentReference '"
					+ this.getFragmentIdentifier() + "' is invalid. Referenced"
					+ " interface " + interfaceName + " is undefined.");
			}
		}

	/**
	 * Reuses the parent Service's pointer part unchanged, only under the name
	 * "serviceInterfaceReference"; for example, a service pointer part "orders" stays "orders".
	 */
	public final FragmentIdentifier getFragmentIdentifier()
		{
		if (fragmentIdentifier == null)
			{
			QName rootName = getRootComponent().getName();
			String pointerPart = parent.getFragmentIdentifier().getPointerPart();
			fragmentIdentifier = new FragmentIdentifier(
					rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
					"serviceInterfaceReference", pointerPart.toString());
			}
		return fragmentIdentifier;
		}

	void setParent(Service parent)
		{
		this.parent = parent;
		}

	public String toString()
		{
		StringBuffer sb = new StringBuffer();
		sb.append("interfaceName: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(interfaceName);
		return sb.toString();
		}

	/**
	 * Agrees with equals, which compares only interfaceName; the resolved Interface and the parent
	 * affect neither.
	 */
	public final int hashCode()
		{
		return hashCode(interfaceName);
		}

	public final boolean equals(Object obj)
		{
		if (obj == this)
			{
			return true;
			}
		if (obj instanceof InterfaceReference == false)
			{
			return false;
			}
		if ((interfaceName != ((InterfaceReference)obj).interfaceName
				&& (interfaceName == null || interfaceName
				.equals(((InterfaceReference)obj).interfaceName) == false)))
			{
			return false;
			}
		return true;
		}

	private int hashCode(Object object)
		{
		return ((object == null) ? 0 : object.hashCode());
		}

	}
