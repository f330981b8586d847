/*
 * Gives other dependencies runtime scope but, unlike its sibling interfaces, declares no packaging
 * type.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.OtherDependency;

public interface MavenOtherDependency extends OtherDependency {
	public static final String SCOPE = "runtime";
}
