package org.mibetix.specification.eoa.component.service;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.binding.BindingFault;
import org.mibetix.specification.eoa.component.binding.BindingFaultReference;
import org.mibetix.specification.eoa.component.binding.BindingMessageReference;
import org.mibetix.specification.eoa.component.binding.BindingOperation;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.component.intrface.InterfaceFault;
import org.mibetix.specification.eoa.component.intrface.InterfaceFaultReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceMessageReference;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.policy.rt.MessagePolicy;
import org.mibetix.specification.eoa.component.policy.rt.PolicyExpression;
import org.mibetix.specification.eoa.ext.policy.PolicyException;

/**
 * An action of an endpoint operation, resolved against the InterfaceAction
 * (message or fault reference) of the service's interface.
 *
 */
public final class EndpointAction
	extends NestedComponent<Service, EndpointOperation>
{
	/**
	 * Action string. It also serves as the key in the parent's action map and as the last segment
	 * of the pointer part.
	 */
	private String action;

	private InterfaceAction interfaceAction;
	private MessagePolicy effectivePolicy;
	private boolean effectivePolicyDerived;
	
	EndpointAction(String action)
	{
		super();

		if (action == null)
			throw new IllegalArgumentException("action null");
		this.action = action;
	}

	public String getAction()
	{
		return action;
	}

	/**
	 * Null until establishReference has succeeded.
	 */
	public InterfaceAction getInterfaceAction()
	{
		return interfaceAction;
	}

	/**
	 * Cached after the first derivation, including a null result. A PolicyException leaves it
	 * underived so the next call tries again.
	 */
	public synchronized MessagePolicy getEffectivePolicy()
		throws PolicyException
	{
		if (effectivePolicyDerived)
			return effectivePolicy;
		
		effectivePolicy = deriveEffectivePolicy();
		effectivePolicyDerived = true;
		return effectivePolicy;
	}
	
	/**
	 * Layers are merged in the order listed, each into the result so far. The interface action is
	 * looked up again from the action string rather than taken from the field. Anything that is
	 * not a message reference is treated as a fault reference.
	 */
	private MessagePolicy deriveEffectivePolicy()
		throws PolicyException
	{
		/*
		 * Calculate the effective policy by merging all layers of policy
		 * that apply.  For a message reference:
		 *
		 * - ElementPolicy on InterfaceMessageReference
		 * - ElementPolicy on InterfaceMessage
		 * - ElementPolicy on BindingMessageReference
		 *
		 * For a fault reference:
		 *
		 * - ElementPolicy on InterfaceFaultReference
		 * - ElementPolicy on InterfaceFault
		 * - ElementPolicy on InterfaceMessage
		 * - ElementPolicy on BindingFaultReference
		 * - ElementPolicy on BindingFault
		 */
		
		PolicyExpression mergedExpression = null;

		// parent is the EndpointOperation; its parent is the Endpoint whose binding supplies the
		// binding layers.
		Endpoint endpoint = parent.getParent();
		
		// get binding and binding operation
		Binding binding =
			endpoint.getBindingReference().getReferencedComponent();
		// The binding may declare no operation of this name; all binding layers are then skipped.
		BindingOperation bindingOperation =
			binding.getOperation(parent.getName());
		
		// get our interface and interface action
		Interface intrface =
			getRootComponent().getInterfaceReference().getReferencedComponent();
		InterfaceAction interfaceAction = intrface.getInterfaceAction(action);
		
		// calc for IMR
		if (interfaceAction instanceof InterfaceMessageReference)
		{	
			// get what we need in order from interface
			InterfaceMessageReference imr =
				(InterfaceMessageReference)interfaceAction;
			if (imr.getElementPolicy() != null)
			{
				// merge layers of policy into a merged expression
				PolicyExpression imrlp =
					imr.getElementPolicy().getMergedExpression();
				mergedExpression = ((mergedExpression == null) ?
					imrlp : mergedExpression.mergeExpression(imrlp));
			}

			// get what we need in order from interface
			InterfaceMessage interfaceMessage = imr.getReferencedComponent();
			if (interfaceMessage != null)
			{	
				if (interfaceMessage.getElementPolicy() != null)
				{
					// merge layers of policy into a merged expression
					PolicyExpression imlp =
						interfaceMessage.getElementPolicy().getMergedExpression();
					mergedExpression = ((mergedExpression == null) ?
						imlp : mergedExpression.mergeExpression(imlp));
				}
			}

			if (bindingOperation != null)
			{	
				// IN selects the binding's input reference, and any other direction selects its
				// output reference. If that reference is absent, no binding layer is merged.
				BindingMessageReference bmr = null;
				
				// pick the binding message reference matching the direction
				if (interfaceAction.getDirection() ==
					InterfaceAction.Direction.IN)
				{
					bmr = bindingOperation.getInputMessageReference();
				}
				else
				{
					bmr = bindingOperation.getOutputMessageReference();
				}

				// get what we need in order from binding
				if ((bmr != null) && (bmr.getElementPolicy() != null))
				{
					// merge layers of policy into a merged expression
					PolicyExpression bmrlp =
						bmr.getElementPolicy().getMergedExpression();
					mergedExpression = ((mergedExpression == null) ?
						bmrlp : mergedExpression.mergeExpression(bmrlp));
				}
			}
		}
		// calc for IFR
		else
		{
			// get what we need in order from interface
			InterfaceFaultReference ifr =
				(InterfaceFaultReference)interfaceAction;
			if (ifr.getElementPolicy() != null)
			{
				// merge layers of policy into a merged expression
				PolicyExpression ifrlp =
					ifr.getElementPolicy().getMergedExpression();
				mergedExpression = ((mergedExpression == null) ?
					ifrlp : mergedExpression.mergeExpression(ifrlp));
			}

			// get what we need in order from interface
			InterfaceFault interfaceFault = ifr.getFault();
			if (interfaceFault.getElementPolicy() != null)
			{
				// merge layers of policy into a merged expression
				PolicyExpression iflp =
					interfaceFault.getElementPolicy().getMergedExpression();
				mergedExpression = ((mergedExpression == null) ?
					iflp : mergedExpression.mergeExpression(iflp));
			}
			
			// get what we need in order from interface
			InterfaceMessage interfaceMessage = interfaceFault.getReferencedComponent();
			if (interfaceMessage != null)
			{	
				if (interfaceMessage.getElementPolicy() != null)
				{
					// merge layers of policy into a merged expression
					PolicyExpression imlp =
						interfaceMessage.getElementPolicy().getMergedExpression();
					mergedExpression = ((mergedExpression == null) ?
						imlp : mergedExpression.mergeExpression(imlp));
				}
			}

			// get binding fault reference
			if (bindingOperation != null)
			{	
				// Binding fault references are matched by the interface fault's name.
				BindingFaultReference bfr =
					bindingOperation.getFaultReference(interfaceFault.getName());

				if (bfr != null)
				{
					// get what we need in order from binding
					if (bfr.getElementPolicy() != null)
					{
						// merge layers of policy into a merged expression
						PolicyExpression bfrlp =
							bfr.getElementPolicy().getMergedExpression();
						mergedExpression = ((mergedExpression == null) ?
							bfrlp : mergedExpression.mergeExpression(bfrlp));
					}

					// get what we need in order from binding
					BindingFault bindingFault = bfr.getFault();
					if (bindingFault.getElementPolicy() != null)
					{
						// merge layers of policy into a merged expression
						PolicyExpression bflp =
							bindingFault.getElementPolicy().getMergedExpression();
						mergedExpression = ((mergedExpression == null) ?
							bflp : mergedExpression.mergeExpression(bflp));
					}
				}
			}
		}

		if (mergedExpression != null)
		{
			// normalize the merged expression
			return new MessagePolicy(mergedExpression.normalizeExpression());
		}

		// otherwise return null as no effective policy
		return null;
	}
	
	/**
	 * Resolves once; after a success, later calls return early. The parent operation must be set,
	 * otherwise IllegalStateException. A DeploymentException is thrown when the interface declares
	 * no action with this string, leaving the field null for a retry.
	 */
	final void establishReference()
		throws DeploymentException
	{
		if (interfaceAction != null)
			return;
		
		if (parent == null)
			throw new IllegalStateException("parent null");
		
		Interface intrface =
			getRootComponent().getInterfaceReference().getReferencedComponent();
		
		interfaceAction = intrface.getInterfaceAction(action);
		
		if (interfaceAction == null)
			throw new DeploymentException("ComponentReference '" + getFragmentIdentifier() + "' is invalid. " +
				"InterfaceAction '" + action + "', not defined on Interface '" + intrface.getName() + "'.");
	}
	
	// nothing to validate
	final void validate()
		throws DeploymentException
	{
	}

	/**
	 * Pointer part is the parent operation's plus "/" and the action string. Cached after the
	 * first call.
	 */
	@Override
	public final FragmentIdentifier getFragmentIdentifier()
	{
		if (fragmentIdentifier == null)
		{	
			QName rootName = getRootComponent().getName();
			
			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
			pointerPart.append("/");
			pointerPart.append(action);

			fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
				"endpointAction", pointerPart.toString());
		}
		return fragmentIdentifier;
	}
	
	void setParent(EndpointOperation parent)
	{
		this.parent = parent;
	}

    @Override
	public String toString() 
	{
        StringBuffer sb = new StringBuffer();
        sb.append("action: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(action);
        return sb.toString();
    }

    /**
     * Hash and equality use only the action string, so actions under different operations can be
     * equal.
     */
    @Override
	public final int hashCode()
	{
		return hashCode(action);
	}

    @Override
	public final boolean equals(Object obj)
	{
		if (obj == this)
            return true;

		if (!(obj instanceof EndpointAction))
            return false;
		
        if ((this.action != ((EndpointAction)obj).action)
			&& ((this.action == null)
			|| !this.action.equals(((EndpointAction)obj).action)))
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
