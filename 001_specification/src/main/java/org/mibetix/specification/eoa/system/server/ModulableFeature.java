package org.mibetix.specification.eoa.system.server;

import java.util.Set;

import org.mibetix.specification.eoa.component.engine.rt.FeatureModule;

/**
 * A feature which creates feature modules and can destroy them.
 * */
public interface ModulableFeature {

	/**
	 * Provides the namespaces of the policy vocabularies which this feature understands.
	 * 
	 * @return policy vocabulary namespaces
	 * */
	public Set<String> getPolicyVocabularyNamespaces();
	
	/**
	 * Destroys a module created by this feature instance.
	 * 
	 * @param featureModule
	 * */
	public void destroyFeatureModule(FeatureModule featureModule);
}
