/*
 * Maps provided dependencies to plain jar artifacts in Maven's system scope rather than its
 * provided scope.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.ProvidedDependency;

public interface MavenProvidedDependency extends ProvidedDependency {
	public static final String TYPE = "jar";
	public static final String SCOPE = "system";
}
