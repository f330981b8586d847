package org.mibetix.specification.eoa;

/**
 * A dependency on a feature module.
 *
 */
public interface ModuleDependency extends Dependency {

}
