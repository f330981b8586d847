/*
 * Models one operation of an endpoint. It holds the operation's name and its actions keyed by
 * action string, and resolves the matching operation on the interface that the root Service
 * references. It also lazily derives an operation policy by merging the binding operation's and
 * the interface operation's element policies. setParent must attach the owning Endpoint before
 * establishReference, deriveEffectivePolicy or getFragmentIdentifier run, and the Service's
 * interface reference must already be resolved. establishReference passes down to every action
 * after this operation's own lookup, and validate passes down to every action.
 */
package org.mibetix.specification.eoa.component.service;

import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.binding.BindingOperation;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.policy.rt.OperationPolicy;
import org.mibetix.specification.eoa.component.policy.rt.PolicyExpression;
import org.mibetix.specification.eoa.ext.policy.PolicyException;

/**
 * EndpointOperation is defined by the EOA specification.
 */
public final class EndpointOperation extends NestedComponent<Service, Endpoint>
	{
	private QName name;
	private InterfaceOperation interfaceOperation;
	private Map<String, EndpointAction> endpointActions;
	/**
	 * Cached result of deriveEffectivePolicy, which may legitimately be null when neither policy
	 * exists, so effectivePolicyDerived, not a null check, records that derivation already
	 * happened.
	 */
	private OperationPolicy effectivePolicy;
	private boolean effectivePolicyDerived;

	/**
	 * The given map is kept as is, and each action gets this operation as its parent, so actions
	 * can walk up to the endpoint and service.
	 */
	EndpointOperation(QName name, Map<String, EndpointAction> endpointActions)
		{
		this.name = name;
		this.endpointActions = endpointActions;
		for (EndpointAction endpointAction : endpointActions.values())
			{
			endpointAction.setParent(this);
			}
		}

	public QName getName()
		{
		return name;
		}

	/**
	 * Returns null for an action key that is not in the map.
	 */
	public EndpointAction getEndpointAction(String action)
		{
		return endpointActions.get(action);
		}

	public Collection<EndpointAction> getEndpointActions()
		{
		return endpointActions.values();
		}

	/**
	 * Synchronized so that concurrent callers derive only once; if deriveEffectivePolicy throws,
	 * the flag stays false and the next call tries again.
	 */
	public synchronized OperationPolicy getEffectivePolicy()
			throws PolicyException
		{
		if (effectivePolicyDerived == true)
			{
			return effectivePolicy;
			}
		effectivePolicy = deriveEffectivePolicy();
		effectivePolicyDerived = true;
		return effectivePolicy;
		}

	public InterfaceOperation getInterfaceOperation()
		{
		return interfaceOperation;
		}

	/**
	 * Returns early once an interface operation is resolved, so repeated calls do nothing. The
	 * lookup needs the root Service's InterfaceReference to be established first, because its
	 * getReferencedComponent only returns the field it cached during its own establishReference.
	 */
	void establishReference() throws DeploymentException
		{
		if (interfaceOperation != null)
			{
			return;
			}
		if (this.parent == null)
			{
			throw new IllegalStateException("parent null");
			}
		Interface intrface 
				= this.getRootComponent().getInterfaceReference()
				.getReferencedComponent();
		// An operation name not declared on the interface yields null and fails deployment here,
		// before any action is resolved.
		interfaceOperation = intrface.getOperation(name);
		if (interfaceOperation == null)
			{
			throw new DeploymentException("ComponentReference '"
					+ this.getFragmentIdentifier() + "' is invalid. InterfaceOperation '"
					+ name + "', not defined on Interface '"
					+ intrface.getName() + "'.");
			}
		for (EndpointAction endpointAction : endpointActions.values())
			{
			endpointAction.establishReference();
			}
		}
	
	private OperationPolicy deriveEffectivePolicy()
			throws PolicyException
		{
		PolicyExpression mergedExpression = null;
		// Relies on the parent endpoint's binding reference to supply the binding.
		Binding binding = this.parent.getBindingReference()
				.getReferencedComponent();
		// The binding may not declare this operation, in which case only the interface operation's
		// policy counts.
		BindingOperation bindingOperation = binding.getOperation(name);
		if (bindingOperation != null
				&& bindingOperation.getElementPolicy() != null)
			{
			PolicyExpression bolp = bindingOperation.getElementPolicy()
					.getMergedExpression();
			mergedExpression = (mergedExpression == null) ? bolp 
					: mergedExpression.mergeExpression(bolp);
			}
		Interface intrface = this.getRootComponent().getInterfaceReference()
				.getReferencedComponent();
		InterfaceOperation interfaceOperation = intrface.getOperation(name);
		if (interfaceOperation.getElementPolicy() != null)
			{
			PolicyExpression iolp = interfaceOperation.getElementPolicy()
					.getMergedExpression();
			mergedExpression = (mergedExpression == null) ? iolp 
					: mergedExpression.mergeExpression(iolp);
			}
		if (mergedExpression != null)
			{
			return new OperationPolicy(mergedExpression.normalizeExpression());
			}
		return null;
		}

	void validate() throws DeploymentException
		{
		for (EndpointAction endpointAction : endpointActions.values())
			{
			endpointAction.validate();
			}
		}

	/**
	 * Built once and cached in the inherited field. Example: a parent pointer part "svc/ep" and
	 * name {urn:x}op give the pointer part "svc/ep/xmlns(ns=urn:x)ns:op", placed in the namespace
	 * of the root Service's name.
	 */
	public FragmentIdentifier getFragmentIdentifier()
		{
		if (fragmentIdentifier == null)
			{
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
			pointerPart.append("/");
			pointerPart.append("xmlns(ns=");
			pointerPart.append(name.getNamespaceURI());
			pointerPart.append(")");
			pointerPart.append("ns:" + name.getLocalPart());
			fragmentIdentifier = new FragmentIdentifier(
					rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
					"endpointOperation", pointerPart.toString());
			}
		return fragmentIdentifier;
		}

	void setParent(Endpoint parent)
		{
		this.parent = parent;
		}

	public String toString()
		{
		StringBuffer sb = new StringBuffer();
		sb.append("name: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(name);
		sb.append(System.getProperty("line.separator"));
		sb.append("endpointActions: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(endpointActions);
		return sb.toString();
		}

	/**
	 * Sums the hashes of name and the action map, with null counting as 0, matching the two fields
	 * equals compares; parent and cached policy play no part.
	 */
	public int hashCode()
		{
		return hashCode(name) + hashCode(endpointActions);
		}

	public boolean equals(Object obj)
		{
		if (obj == this)
			{
			return true;
			}
		if (obj instanceof EndpointOperation == false)
			{
			return false;
			}
		// A field matches when both sides hold the same object or equals holds, so two null fields
		// count as equal.
		if (((name != ((EndpointOperation)obj).name)
				&& (name == null || name.equals(((EndpointOperation)obj).name) == false)
				|| ((endpointActions != ((EndpointOperation)obj).endpointActions)
				&& (endpointActions == null 
				|| endpointActions.equals(((EndpointOperation)obj).endpointActions) == false))))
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
