/*
 * Maps shared dependencies to jar artifacts in Maven's provided scope and adds a flag telling
 * whether each is required.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.SharedDependency;

public interface MavenSharedDependency extends SharedDependency {
	public static final String TYPE = "jar";
	public static final String SCOPE = "provided";
	
	boolean isRequired();
}
