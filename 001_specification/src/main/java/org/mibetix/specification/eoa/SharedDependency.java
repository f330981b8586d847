package org.mibetix.specification.eoa;

/**
 * A dependency on a shared component.
 * 
 *
 */
public interface SharedDependency extends Dependency {

    /**
     * Is the dependency required.
     *
     * @return <code>true</code> if the dependency is required,
     *         <code>false</code> otherwise.
     */
    boolean isRequired();

}
