/*
 * Fixes the Maven packaging type and scope for feature dependencies: type eoa-feature with runtime
 * scope.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.FeatureDependency;

public interface MavenFeatureDependency extends FeatureDependency {
	public static final String TYPE = "eoa-feature";
	public static final String SCOPE = "runtime";
}
