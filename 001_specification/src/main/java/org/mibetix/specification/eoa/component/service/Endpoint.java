/*
 * Models one endpoint of a service: a name, a binding reference, an address and an optional
 * element policy. The constructor rejects null name, binding reference or address, and links the
 * binding reference back to this endpoint. Deployment runs setParent, then establishReference,
 * which resolves the binding, builds one EndpointOperation per interface operation and resolves
 * each, then validate. The effective policy is derived on first request by merging endpoint,
 * binding and interface policy layers, then cached.
 */
package org.mibetix.specification.eoa.component.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.intrface.InterfaceFaultReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.policy.rt.EndpointPolicy;
import org.mibetix.specification.eoa.component.policy.rt.PolicyExpression;
import org.mibetix.specification.eoa.ext.policy.PolicyException;

public class Endpoint extends NestedComponent<Service, Service>
{
	private String name;
	private BindingReference bindingReference;
	private String address;
	/**
	 * Keyed by operation QName; empty until generateImpliedStructure fills it.
	 */
	private Map<QName, EndpointOperation> endpointOperations = new HashMap<QName, EndpointOperation>();

	private ElementPolicy elementPolicy;
	private EndpointPolicy effectivePolicy;
	/**
	 * A separate flag is needed because the derived policy may be null; it also caches a null
	 * result, so derivation runs at most once after it succeeds.
	 */
	private boolean effectivePolicyDerived;
	
	public Endpoint(String name, BindingReference bindingReference, String address,
		ElementPolicy elementPolicy)
	{
		super();

		if (name == null)
			throw new IllegalArgumentException("name null");
		this.name = name;
		
		if (bindingReference == null)
			throw new IllegalArgumentException("bindingReference null");
		this.bindingReference = bindingReference;
		// The back-link lets the binding reference reach its root component and build its fragment
		// identifier from this endpoint's.
		this.bindingReference.setParent(this);

		if (address == null)
			throw new IllegalArgumentException("address null");
		this.address = address;
		
		// No null check: a null element policy means this endpoint adds no layer to the effective
		// policy.
		this.elementPolicy = elementPolicy;
	}

	public final String getName()
	{
		return name;
	}
	
	public final BindingReference getBindingReference()
	{
		return bindingReference;
	}

	public final String getAddress()
	{
		return address;
	}
	
	public final EndpointOperation getEndpointOperation(QName operationName)
	{
		// Returns null for an unknown name, and for every name before generateImpliedStructure has
		// run.
		return endpointOperations.get(operationName);
	}

	public final Collection<EndpointOperation> getEndpointOperations()
	{
		// A view backed by the map, so it reflects later regeneration; iteration order is not
		// defined.
		return endpointOperations.values();
	}
	
	public final ElementPolicy getElementPolicy()
	{
		return elementPolicy;
	}
	
	/**
	 * Synchronized so concurrent callers derive only once; if derivation throws PolicyException
	 * the flag stays false and the next call retries.
	 */
	public final synchronized EndpointPolicy getEffectivePolicy()
		throws PolicyException
	{
		if (effectivePolicyDerived)
			return effectivePolicy;
		
		effectivePolicy = deriveEffectivePolicy();
		effectivePolicyDerived = true;
		return effectivePolicy;
	}
	
	/**
	 * Creates one EndpointOperation per interface operation, inherited ones included, keyed by
	 * operation name.
	 * Each gets one EndpointAction per input, output and fault action, keyed by the action string.
	 * Actions with the same string collapse to the last one put. A repeat call replaces every
	 * operation with fresh instances.
	 */
	void generateImpliedStructure()
	{
		// Needs the parent service's interface reference already resolved; otherwise this is null
		// and the loop fails.
		Interface intrface =
			parent.getInterfaceReference().getReferencedComponent();

		// for each InterfaceOperation map EndpointOperation<-InterfaceOperation
		for (InterfaceOperation io: intrface.getOperations())
		{	
			Map<String, EndpointAction> endpointActions =
				new HashMap<String, EndpointAction>();
			EndpointOperation endpointOperation =
				new EndpointOperation(io.getName(), endpointActions);

			// for each InterfaceAction map EndpointAction<-InterfaceAction
			if (io.getInputMessageReference() != null)
			{	
				EndpointAction endpointAction =
					new EndpointAction(io.getInputMessageReference().getAction());
				endpointActions.put(endpointAction.getAction(), endpointAction);
				endpointAction.setParent(endpointOperation);
			}

			if (io.getOutputMessageReference() != null)
			{	
				EndpointAction endpointAction =
					new EndpointAction(io.getOutputMessageReference().getAction());
				endpointActions.put(endpointAction.getAction(), endpointAction);
				endpointAction.setParent(endpointOperation);
			}

			for (InterfaceFaultReference ifr: io.getFaultReferences())
			{	
				EndpointAction endpointAction =
					new EndpointAction(ifr.getAction());
				endpointActions.put(endpointAction.getAction(), endpointAction);
				endpointAction.setParent(endpointOperation);
			}
			
			// set on model
			endpointOperations.put(io.getName(), endpointOperation);
			// Links the operation back to this endpoint, just as each action was linked to its
			// operation above.
			endpointOperation.setParent(this);
		}
	}
	
	/**
	 * Example: with no endpoint policy, a binding policy B and an interface policy I, the result
	 * is B merged with I, then normalized; with no layer at all it returns null. The binding must
	 * already be resolved.
	 */
	private EndpointPolicy deriveEffectivePolicy()
		throws PolicyException
	{
		/*
		 * Calculate the effective policy by merging all layers of policy
		 * that apply, in this order:
		 *
		 * - ElementPolicy on Endpoint
		 * - ElementPolicy on Binding
		 * - ElementPolicy on Interface
		 */
		
		PolicyExpression mergedExpression = null;

		if (elementPolicy != null)
		{
			// merge layers of policy into a merged expression
			PolicyExpression mlp =
				elementPolicy.getMergedExpression();
			mergedExpression = ((mergedExpression == null) ?
				mlp : mergedExpression.mergeExpression(mlp));
		}

		// Null until establishReference has run, in which case the next line throws
		// NullPointerException.
		Binding binding = bindingReference.getReferencedComponent();
		if (binding.getElementPolicy() != null)
		{
			// merge layers of policy into a merged expression
			PolicyExpression blp =
				binding.getElementPolicy().getMergedExpression();
			mergedExpression = ((mergedExpression == null) ?
				blp : mergedExpression.mergeExpression(blp));
		}

		Interface intrface =
			parent.getInterfaceReference().getReferencedComponent();
		if (intrface.getElementPolicy() != null)
		{
			// merge layers of policy into a merged expression
			PolicyExpression ilp =
				intrface.getElementPolicy().getMergedExpression();
			mergedExpression = (mergedExpression == null) ?
				ilp : mergedExpression.mergeExpression(ilp);
		}

		// Normalization is applied once to the fully merged expression, not to each layer.
		if (mergedExpression != null)
		{
			// normalize the merged expression
			return new EndpointPolicy(mergedExpression.normalizeExpression());
		}

		// otherwise return null as no effective policy
		return null;
	}
	
	/**
	 * Call after establishReference: the operations map and the resolved binding both come from
	 * it. Example: a non-reusable binding that binds interface A, on a service implementing B,
	 * throws DeploymentException; a reusable binding skips the check.
	 */
	void validate()
		throws DeploymentException
	{
		for (EndpointOperation endpointOperation: endpointOperations.values())
			endpointOperation.validate();

		// a non-reusable binding must bind the interface implemented
		// by the service (parent)
		Binding binding = bindingReference.getReferencedComponent();
		if (!binding.isReusable())
		{
			QName boundInterface =
				binding.getInterfaceReference().getReferencedComponentName();
			QName implementedInterface =
				parent.getInterfaceReference().getReferencedComponentName();
			// QName equality compares namespace URI and local part, ignoring the prefix.
			if (!boundInterface.equals(implementedInterface))
				throw new DeploymentException("Endpoint " + this.name + " defined on " +
					"service " + this.parent.getName() + " is invalid. " +
					"Referenced binding " + binding.getName() + " binds interface " +
					boundInterface + " whereas parent service implements " +
					implementedInterface + ".");
		}
	}

	@Override
	public final FragmentIdentifier getFragmentIdentifier()
	{
		// Cached after the first build. Example: a service pointer part "svc" and the name "ep1"
		// give "svc/ep1". The parent must be set.
		if (fragmentIdentifier == null)
		{	
			QName rootName = getRootComponent().getName();
			
			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
			pointerPart.append("/");
			pointerPart.append(this.name);

			fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
				"endpoint", pointerPart.toString());
		}
		return fragmentIdentifier;
	}
	
	/**
	 * Must run before establishReference, validate and getFragmentIdentifier, which all
	 * dereference parent.
	 */
	void setParent(Service parent)
	{
		this.parent = parent;
	}
	
	void establishReference()
		throws DeploymentException
	{
		// The binding is resolved first, so an undefined binding aborts before any operations are
		// generated.
		bindingReference.establishReference();
		//
		// establish the implied structure
		//
		generateImpliedStructure();
		
		// Resolution runs only after generation, since the map is empty until then; a repeated
		// call resolves a fresh set of operations.
		for (EndpointOperation endpointOperation: endpointOperations.values())
			endpointOperation.establishReference();
	}
	
    @Override
	public final String toString() 
	{
        // elementPolicy and the effective policy are not printed.
        StringBuffer sb = new StringBuffer();
        sb.append("name: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(this.name);
        sb.append(System.getProperty("line.separator"));
        sb.append("bindingReference: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(this.bindingReference);
        sb.append(System.getProperty("line.separator"));
        sb.append("address: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(this.address);
        sb.append(System.getProperty("line.separator"));
        sb.append("endpointOperations: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(this.endpointOperations);
        return sb.toString();
    }

    @Override
	public int hashCode()
	{
		// Sum of the field hashes, with null counting as 0. The value changes once
		// establishReference fills endpointOperations.
		return (hashCode(name)
			+ hashCode(bindingReference)
			+ hashCode(address)
			+ hashCode(endpointOperations));
	}

    @Override
	public boolean equals(Object obj)
	{
		if (obj == this)
            return true;

		if (!(obj instanceof Endpoint))
            return false;
		
        // elementPolicy and the cached effective policy play no part in equality.
        if ((this.name != ((Endpoint)obj).name)
			&& ((this.name == null)
			|| !this.name.equals(((Endpoint)obj).name)))
		{
            return false;
        }
        if ((this.bindingReference != ((Endpoint)obj).bindingReference)
			&& ((this.bindingReference == null)
			|| !this.bindingReference.equals(((Endpoint)obj).bindingReference)))
		{
            return false;
        }
        if ((this.address != ((Endpoint)obj).address)
			&& ((this.address == null)
			|| !this.address.equals(((Endpoint)obj).address)))
		{
            return false;
        }
        if ((this.endpointOperations != ((Endpoint)obj).endpointOperations)
			&& ((this.endpointOperations == null)
			|| !this.endpointOperations.equals(((Endpoint)obj).endpointOperations)))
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
