/*
 * Root component describing a service: its name, a reference to the interface it implements, its
 * endpoints keyed by name and an optional element policy. The constructor checks its arguments,
 * builds the fragment identifier and makes itself parent of the interface reference and of each
 * endpoint. establishReferences resolves the interface reference before any endpoint, because
 * endpoint operations look up their interface operations through it. validate passes down to each
 * endpoint. The effective service policy comes from the element policy alone and is derived lazily
 * and cached.
 */
package org.mibetix.specification.eoa.component.service;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.policy.rt.ServicePolicy;
import org.mibetix.specification.eoa.ext.policy.PolicyException;

/**
 * Service is defined by the EOA specification.
 */
public final class Service extends RootComponent
	{
	private InterfaceReference interfaceReference;
	private Map<String, Endpoint> endpoints;
	private ElementPolicy elementPolicy;
	private ServicePolicy effectivePolicy;
	private boolean effectivePolicyDerived;
	private boolean referencesEstablished;

	public Service(ComponentName name,
			InterfaceReference interfaceReference,
			ElementPolicy elementPolicy,
			Map<String, Endpoint> endpoints)
		{
		// The fragment identifier is built as soon as the name is checked. Example: name
		// {urn:x}orders gives namespace urn:x, scheme EOA, kind "service" and pointer part
		// "orders".
		if (name == null)
			{
			throw new IllegalArgumentException("serviceName null");
			}
		this.name = name;
		fragmentIdentifier = new FragmentIdentifier(name.getNamespaceURI(),
				FragmentIdentifier.Scheme.EOA, "service", name.getLocalPart());
		if (interfaceReference == null)
			{
			throw new IllegalArgumentException("interfaceName null");
			}
		this.interfaceReference = interfaceReference;
		this.interfaceReference.setParent(this);
		if (endpoints == null)
			{
			throw new IllegalArgumentException("endpoints null");
			}
		// Stored as an unmodifiable view, so the collection returned by getEndpoints rejects
		// changes.
		this.endpoints = Collections.unmodifiableMap(endpoints);
		for (Endpoint endpoint : endpoints.values())
			{
			endpoint.setParent(this);
			}
		// elementPolicy may be null, in which case the effective policy is null.
		this.elementPolicy = elementPolicy;
		}

	public final RootComponent.ComponentType getComponentType()
		{
		return RootComponent.ComponentType.SERVICE;
		}

	public InterfaceReference getInterfaceReference()
		{
		return interfaceReference;
		}

	public final Endpoint getEndpoint(String endpointName)
		{
		return endpoints.get(endpointName);
		}

	public Collection<Endpoint> getEndpoints()
		{
		return endpoints.values();
		}

	public ElementPolicy getElementPolicy()
		{
		return elementPolicy;
		}

	/**
	 * Caches both a policy and a null result through the flag; a failing derivation leaves the
	 * flag unset, so the next call tries again.
	 */
	public synchronized ServicePolicy getEffectivePolicy()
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

	protected void validate() throws DeploymentException
		{
		for (Endpoint endpoint : endpoints.values())
			{
			endpoint.validate();
			}
		}

	/**
	 * Synchronized and guarded by referencesEstablished, so repeated calls do nothing. If any step
	 * throws, the flag stays false and a later call starts over, with references already resolved
	 * returning early.
	 */
	protected synchronized void establishReferences() 
			throws DeploymentException
		{
		if (referencesEstablished)
			{
			return;
			}
		interfaceReference.establishReference();
		for (Endpoint endpoint : endpoints.values())
			{
			endpoint.establishReference();
			}
		// Deriving here turns policy errors into a DeploymentException at deployment time; the
		// result is not kept, and getEffectivePolicy derives and caches its own.
		try
			{
			deriveEffectivePolicy();
			}
		catch (PolicyException pe)
			{
			throw new DeploymentException(pe);
			}
		referencesEstablished = true;
		}

	/**
	 * Normalizes the element policy's merged expression; there is no merging with endpoint or
	 * interface policies at this level.
	 */
	private ServicePolicy deriveEffectivePolicy()
			throws PolicyException
		{
		if (elementPolicy != null)
			{
			return new ServicePolicy(elementPolicy.getMergedExpression()
					.normalizeExpression());
			}
		return null;
		}

	public String toString()
		{
		StringBuffer sb = new StringBuffer();
		sb.append("name: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(name);
		sb.append(System.getProperty("line.separator"));
		sb.append("interfaceReference: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(interfaceReference);
		sb.append(System.getProperty("line.separator"));
		sb.append("endpoints: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(endpoints);
		return sb.toString();
		}

	/**
	 * Sums the hashes of name, interface reference and endpoint map, with null counting as 0,
	 * consistent with equals; policies are not included.
	 */
	public int hashCode()
		{
		return hashCode(name) + hashCode(interfaceReference) 
				+ hashCode(endpoints);
		}

	public boolean equals(Object obj)
		{
		if (obj == this)
			{
			return true;
			}
		if (obj instanceof Service == false)
			{
			return false;
			}
		if ((name != ((Service)obj).name 
				&& (name == null || name.equals(((Service)obj).name) == false))
				|| (interfaceReference != ((Service)obj).interfaceReference
				&& (interfaceReference == null || interfaceReference.equals(
				((Service)obj).interfaceReference) == false))
				|| (endpoints != ((Service)obj).endpoints
				&& (endpoints == null || endpoints
				.equals(((Service)obj).endpoints) == false)))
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
