/*
 * Holds the dependencies of a deployment grouped by kind: provided, shared, scoped and feature
 * dependencies as lists, and other dependencies in a map keyed by a string. The no-argument
 * constructor leaves every group null.
 */
package org.mibetix.specification.eoa;

import java.util.List;
import java.util.Map;

/**
 * The dependencies of a deployment.
 *
 */
public class DeploymentDependencies {

    private List<ProvidedDependency> providedDependencies;
    private List<SharedDependency> sharedDependencies;
    private List<ScopedDependency> scopedDependencies;
    private List<FeatureDependency> featureDependencies;
    private Map<String, OtherDependency> otherDependencies;

    /**
     * Create empty dependencies.
     */
    public DeploymentDependencies() {
    }

    /**
     * Stores each collection reference as given, without copying, so later changes made by the
     * caller show through here; null arguments stay null.
     */
    public DeploymentDependencies(List<ProvidedDependency> providedDependencies,
                                  List<SharedDependency> sharedDependencies,
                                  List<ScopedDependency> scopedDependencies,
                                  List<FeatureDependency> featureDependencies,
                                  Map<String, OtherDependency> otherDependencies) {
        this.providedDependencies = providedDependencies;
        this.sharedDependencies = sharedDependencies;
        this.scopedDependencies = scopedDependencies;
        this.featureDependencies = featureDependencies;
        this.otherDependencies = otherDependencies;
    }
}
