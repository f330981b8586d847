/*
 * Fixes the Maven packaging type and scope for factory dependencies: type eoa-factory with runtime
 * scope.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.FactoryDependency;

public interface MavenFactoryDependency extends FactoryDependency {
	public static final String TYPE = "eoa-factory";
	public static final String SCOPE = "runtime";
}
