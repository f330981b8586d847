package org.mibetix.specification.eoa;

/**
 * A dependency on a feature deployment.
 *
 */
public interface FeatureDependency extends Dependency {

}
