package org.mibetix.specification.eoa;

/**
 * A dependency on an extension factory deployment.
 *
 */
public interface FactoryDependency extends Dependency {

}
