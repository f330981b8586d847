/*
 * Fixes the Maven packaging type and scope for component dependencies: type eoa-component with
 * runtime scope.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.ComponentDependency;

public interface MavenComponentDependency extends ComponentDependency {
	public static final String TYPE = "eoa-component";
	public static final String SCOPE = "runtime";
}
