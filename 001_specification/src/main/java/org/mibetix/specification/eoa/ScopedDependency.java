package org.mibetix.specification.eoa;

/**
 * A dependency on a component that has been registered with the same scope
 * as the declaring component.
 * 
 *
 */
public interface ScopedDependency extends Dependency {

    /**
     * Get the dependency trail that identifies the required component
     * within the context of the declaring component's scope.
     * 
     * @return the dependency trail.
     */
    String getDependencyTrail();
}
