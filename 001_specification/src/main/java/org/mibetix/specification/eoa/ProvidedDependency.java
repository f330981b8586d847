package org.mibetix.specification.eoa;

/**
 * A dependency on one or more service implementations provided by
 * the runtime system.
 * 
 *
 */
public interface ProvidedDependency extends Dependency {

}
