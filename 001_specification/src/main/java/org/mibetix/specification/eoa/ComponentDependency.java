package org.mibetix.specification.eoa;

/**
 * A dependency on a component deployment.
 *
 */
public interface ComponentDependency extends Dependency {

}
