/*
 * ExtensionFactoryDependencies is the dependency set for an extension factory deployment. One
 * constructor creates an empty set. The other passes the provided, shared, scoped and feature
 * dependency lists and the named other-dependency map to DeploymentDependencies.
 */
package org.mibetix.specification.eoa.ext;

import java.util.List;
import java.util.Map;

import org.mibetix.specification.eoa.DeploymentDependencies;
import org.mibetix.specification.eoa.FeatureDependency;
import org.mibetix.specification.eoa.OtherDependency;
import org.mibetix.specification.eoa.ProvidedDependency;
import org.mibetix.specification.eoa.ScopedDependency;
import org.mibetix.specification.eoa.SharedDependency;

/**
 * Class defining an extension's external dependencies.
 *
 */
public class ExtensionFactoryDependencies extends DeploymentDependencies {

    /**
     * Create empty dependencies.
     */
    public ExtensionFactoryDependencies() {
    }

    /**
     * Create from a fully formed Deployment.
     */
    public ExtensionFactoryDependencies(
        List<ProvidedDependency> providedDependencies,
        List<SharedDependency> sharedDependencies,
        List<ScopedDependency> scopedDependencies,
        List<FeatureDependency> featureDependencies,
        Map<String, OtherDependency> otherDependencies
        ) {
        // The lists and map are handed on exactly as given; this class adds no checks of its own.
        super(providedDependencies, sharedDependencies,
            scopedDependencies, featureDependencies, otherDependencies);
    }
}
