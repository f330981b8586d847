/*
 * Defines a policy component identified by its component name, from which a fragment identifier in
 * the EOA scheme is built. At runtime the policy's expression is reached through a deployed
 * PolicyDocument provider. Equality and hashing depend on the name alone.
 */
package org.mibetix.specification.eoa.component.policy;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.policy.rt.PolicyDocument;

/**
 * The Policy component definition class.
 */
public final class Policy extends RootComponent
		implements RootComponent.RuntimeProvidable {
	
	public Policy(final ComponentName componentName) {
		if (componentName == null) {
			throw new IllegalArgumentException ("name null");
		}
		this.name = componentName;
		// The identifier combines the name's namespace URI, the EOA scheme, the fixed kind
		// "policy" and the local part of the name.
		this.fragmentIdentifier = 
			new FragmentIdentifier (componentName.getNamespaceURI(),FragmentIdentifier.Scheme.EOA,"policy",componentName.getLocalPart());
	}

	/**
	 * Throws IllegalStateException both when no provider has been set and when one is set but not
	 * yet deployed. The cast assumes the provider is a PolicyDocument.
	 */
	public PolicyDocument getRuntimeProvider () {
		if ((runtimeProvider != null) && (runtimeProvider.isDeployed())) {
			return (PolicyDocument) this.runtimeProvider;
		} else {
			throw new IllegalStateException ("Provider definition not yet deployed.");
		}
	}

	@Override
	synchronized protected void establishReferences () throws DeploymentException {
	}

	@Override
	public final ComponentType getComponentType() {
		return ComponentType.POLICY;
	}

	@Override
	protected final void validate() throws DeploymentException {
		
	}
	
	@Override
	public String toString () {
		StringBuffer sb = new StringBuffer ();
		sb.append("name: ");
		sb.append(this.name);
		return sb.toString();
	}
	
	@Override
	public final int hashCode() {
		return hashCode(name);
	}

	/**
	 * Two policies are equal when their names are the same reference or equal by equals. A null
	 * name equals only another null name, which matches hashCode giving 0 for a null name.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof Policy)) {
			return false;
		} else if (getName() != ((Policy) obj).getName()
				&& (getName() == null || !getName().equals(
						((Policy) obj).getName()))) {
			return false;
		} else {
			return true;
		}
	}
	
	private int hashCode(Object o) {
		return (o == null) ? 0 : o.hashCode();
	}
}
