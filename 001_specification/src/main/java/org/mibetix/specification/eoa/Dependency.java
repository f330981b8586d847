package org.mibetix.specification.eoa;

/**
 * A dependency of a deployment artifact.
 *
 */
public interface Dependency {

    /**
     * Get the reference of the required artifact without its version.
     *
     * @return the versionless reference, never <code>null</code>.
     */
    String getVersionlessRef();
}
