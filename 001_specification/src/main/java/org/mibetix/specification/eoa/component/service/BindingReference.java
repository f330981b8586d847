/*
 * Reference from an endpoint to the binding it uses. The binding name is fixed and non-null at
 * construction, and the Binding itself stays unresolved until establishReference looks it up
 * through the root component's context. Endpoint's constructor attaches the reference through
 * setParent, which must happen before resolution or fragment-identifier building, since both
 * dereference the parent. Equality and hash depend only on the binding name.
 */
package org.mibetix.specification.eoa.component.service;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.binding.Binding;

/**
 * Reference from an endpoint to the binding it uses.  The binding is named
 * at construction and resolved through the component context when the
 * reference is established.
 *
 */
public final class BindingReference
	extends NestedComponent<Service, Endpoint>
	implements ComponentReference<Binding>
{
	private RootComponent.ComponentName bindingName;
	/**
	 * Null until establishReference succeeds, so getReferencedComponent returns null before
	 * deployment resolves it.
	 */
	private Binding binding;

	public BindingReference(RootComponent.ComponentName bindingName)
	{
		super();

		if (bindingName == null)
			throw new IllegalArgumentException("bindingName null");

		this.bindingName = bindingName;
	}

	@Override
	public RootComponent.ComponentName getReferencedComponentName()
	{
		return bindingName;
	}

	@Override
	public RootComponent.ComponentType getReferencedComponentType()
	{
		return RootComponent.ComponentType.BINDING;
	}
	
	@Override
	public Class<Binding> getReferencedComponentClass()
	{
		return Binding.class;
	}
	
	@Override
	public Binding getReferencedComponent()
	{
		return binding;
	}

	final void establishReference()
		throws DeploymentException
	{
		// Once resolved, later calls return at once without a second lookup.
		if (binding != null)
			return;
		
		// The parent is set only through setParent, which Endpoint's constructor calls; a
		// reference never attached to an endpoint is rejected here.
		if (parent == null)
			throw new IllegalStateException("parent null");
		
		binding = getRootComponent().getComponentContext().findReferencedComponent(this);
		
		// A failed lookup leaves binding null, so a later call tries the lookup again.
		if (binding == null)
			throw new DeploymentException("ComponentReference '" + getFragmentIdentifier() + "' is invalid. " +
				"Referenced binding " + bindingName + " is undefined.");
	}

	@Override
	public final FragmentIdentifier getFragmentIdentifier()
	{
		// Built once and cached; the pointer part is the parent endpoint's pointer part unchanged,
		// so this identifier differs from its endpoint's only in the "bindingReference" kind.
		if (fragmentIdentifier == null)
		{	
			QName rootName = getRootComponent().getName();
			
			String pointerPart = parent.getFragmentIdentifier().getPointerPart();
			
			fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
				"bindingReference", pointerPart.toString());
		}
		return fragmentIdentifier;
	}
	
	void setParent(Endpoint parent)
	{
		this.parent = parent;
	}

    @Override
	public String toString() 
	{
        StringBuffer sb = new StringBuffer();
        sb.append("bindingName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(bindingName);
        return sb.toString();
    }

    /**
     * Only bindingName counts, so references to the same binding from different endpoints are
     * equal; Endpoint's hashCode and equals depend on this.
     */
    @Override
	public final int hashCode()
	{
		return hashCode(bindingName);
	}

    @Override
	public final boolean equals(Object obj)
	{
		if (obj == this)
            return true;

		if (!(obj instanceof BindingReference))
            return false;
		
        if ((this.bindingName != ((BindingReference)obj).bindingName)
			&& ((this.bindingName == null)
			|| !this.bindingName.equals(((BindingReference)obj).bindingName)))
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
