package org.mibetix.specification.eoa.system.server;

/**
 * Describes an enabled feature by type and optional implementation.
 * */
public final class EnabledFeature {

	/**
	 * Feature type.
	 * */
	private String type;
	
	/**
	 * Optional feature implementation.
	 * */
	private String impl;
	
	/**
	 * Indicates that a feature is enabled optionally specifying an implementation to use.
	 * 
	 * @param type must not be null
	 * @param impl may be null
	 * */
	public EnabledFeature(String type, String impl) {
		// Only the type is required. A null impl means no particular implementation is named.
		if(type == null) throw new IllegalArgumentException("type null");
		this.type = type;
		this.impl = impl;
	}
	
	/**
	 * Obtains the optional implementation of a feature type. 
	 * 
	 * @return implementation or null
	 * */
	public String getFeatureImpl() {
		// This may be null, as the constructor allows.
		return impl;
	}
	
	/**
	 * Obtains the feature type.
	 * 
	 * @return feature type
	 * */
	public String getType() {
		return type;
	}
}
