/*
 * Ties the dependency manager to Maven's standard file names, settings.xml for configuration and
 * pom.xml as project descriptor.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.system.DependencyManager;

public abstract class MavenDependencyManager extends DependencyManager {
	public static final String SETTINGS_FILE = "settings.xml";
	public static final String DESCRIPTOR_FILE = "pom.xml";
	
	/**
	 * Both getters are final, so no subclass can switch to other file names.
	 */
	@Override
	public final String getConfigurationFileName() {
		return SETTINGS_FILE;
	}
	
	@Override
	public final String getProjectDescriptorName() {
		return DESCRIPTOR_FILE;
	}
}
