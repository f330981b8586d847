/*
 * Reads component definitions from an IDL document into a component context, or fails with
 * DeploymentException.
 */
package org.mibetix.specification.eoa.component;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.ext.idl.IDLDocument;

public interface 
ComponentReader 
{
	public void readComponents
	(
		ComponentContext componentContext, 
		IDLDocument idlDoc
	) throws DeploymentException;
}
