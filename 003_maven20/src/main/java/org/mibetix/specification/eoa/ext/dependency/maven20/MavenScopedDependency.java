/*
 * Maps scoped dependencies to plain jar artifacts in Maven's compile scope.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.ScopedDependency;

public interface MavenScopedDependency extends ScopedDependency {
	public static final String TYPE = "jar";
	public static final String SCOPE = "compile";
}
