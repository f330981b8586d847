/*
 * Contract for turning a DOM document, read within a component context, into a set of root runtime
 * components of one type.
 */
package org.mibetix.specification.eoa.component.rt;

import java.util.Set;

import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;

public interface ProviderReader<T extends RootComponentRT>
{
	/**
	 * May throw DeploymentException instead of returning a set.
	 */
	Set<T> readProviders(ComponentContext componentContext, DOMSource document) throws DeploymentException;
}
