/*
 * Extends the general deployment dependency set with a list of component dependencies; the other
 * dependency kinds are handed to the superclass unchanged.
 */
package org.mibetix.specification.eoa.component;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mibetix.specification.eoa.ComponentDependency;
import org.mibetix.specification.eoa.DeploymentDependencies;
import org.mibetix.specification.eoa.FeatureDependency;
import org.mibetix.specification.eoa.OtherDependency;
import org.mibetix.specification.eoa.ProvidedDependency;
import org.mibetix.specification.eoa.ScopedDependency;
import org.mibetix.specification.eoa.SharedDependency;

/**
 * The dependencies of a component deployment.
 *
 * 
 */
public final class ComponentDependencies extends DeploymentDependencies {

    private List<ComponentDependency> componentDependencies;

    /**
     * Leaves the component list null, so getComponentDependencies returns an empty list.
     */
    public ComponentDependencies() {

    }
    public ComponentDependencies(List<ProvidedDependency> providedDependencies,
                                 List<SharedDependency> sharedDependencies,
                                 List<ScopedDependency> scopedDependencies,
                                 List<FeatureDependency> featureDependencies,
                                 List<ComponentDependency> componentDependencies,
                                 Map<String, OtherDependency> otherDependencies) {

        super(providedDependencies, sharedDependencies, scopedDependencies,
              featureDependencies, otherDependencies);

        // A null argument leaves the field null rather than being wrapped. The wrapper is a
        // read-only view, not a copy, so changes the caller makes to the passed list still show
        // through.
        if (componentDependencies != null) {
            this.componentDependencies = Collections.unmodifiableList(componentDependencies);
        }
    }

    /**
     * Get the declared component dependencies.
     * 
     * @return an unmodifiable list of the component dependencies, or an
     *         empty list if none were declared.
     */
    public final List<ComponentDependency> getComponentDependencies() {
        // The null case comes from the no-argument constructor or from a null argument.
        if (componentDependencies == null) return Collections.EMPTY_LIST;
        return componentDependencies;
    }

}
