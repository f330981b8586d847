package org.mibetix.specification.eoa.component.policy.rt;

import org.mibetix.specification.eoa.component.policy.Policy;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.ext.RootExtension;
import org.w3c.dom.Document;

/**
 * Runtime provider of a {@link Policy} definition, giving access
 * to its {@link PolicyExpression}.
 */
public interface PolicyDocument extends RootExtension,RootComponentRT.SingletonRT<Policy>, Document {

	/**
	 * Returns the expression that ElementPolicy merges when this policy is referenced by name.
	 */
	public PolicyExpression getPolicyExpression();

	/**
	 * Marker for extensions that provide PolicyDocument implementations.
	 */
	public interface Provider extends RootExtension.Provider {}

}
