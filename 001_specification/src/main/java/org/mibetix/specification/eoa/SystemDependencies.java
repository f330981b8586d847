/*
 * Holds the organization, artifact and version of a system together with its shared, factory and
 * component dependency lists, and answers lookups over them. The lists are kept exactly as passed
 * to the constructor. The list getters return an empty list in place of a null one, and the two
 * lookup methods scan their list in order for a matching versionless reference.
 */
package org.mibetix.specification.eoa;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Dependencies declared by the system.
 *
 */
public final class SystemDependencies {

    private String organizationID;
    private String artifactID;
    private String version;
    private List<SharedDependency> sharedDependencies;
    private List<FactoryDependency> factoryDependencies;
    private List<ComponentDependency> componentDependencies;

    /**
     * Any list argument may be null; every getter and lookup below treats a null list as having no
     * entries.
     */
    public SystemDependencies(String organizationID, String artifactID,
                              String version, List<SharedDependency> sharedDependencies,
                              List<FactoryDependency> factoryDependencies,
                              List<ComponentDependency> componentDependencies) {
        this.organizationID = organizationID;
        this.artifactID = artifactID;
        this.version = version;
        this.sharedDependencies = sharedDependencies;
        this.factoryDependencies = factoryDependencies;
        this.componentDependencies = componentDependencies;
    }

    public String getOrganizationID() { return organizationID; }

    public String getArtifactID() { return artifactID; }

    public String getVersion() { return version; }

    /**
     * The stored list itself is returned, so callers see any later changes made to the list that
     * was passed in.
     */
    public final List<SharedDependency> getSharedDependencies() {
        if (sharedDependencies == null) return Collections.EMPTY_LIST;
        return sharedDependencies;
    }

    /**
     * Returns the first entry whose versionless reference equals the argument, or null when the
     * argument is null, the list is null or nothing matches; if two entries share a reference, the
     * earlier one wins.
     */
    public final SharedDependency getSharedDependency(String versionlessRef) {
        SharedDependency answer = null;
        if (versionlessRef != null && sharedDependencies != null) {
            Iterator<SharedDependency> i = sharedDependencies.iterator();
            while (i.hasNext()) {
                SharedDependency sd = i.next();
                if (sd.getVersionlessRef().equals(versionlessRef)) {
                    answer = sd;
                    break;
                }
            }
        }
        return answer;
    }

    public final List<FactoryDependency> getFactoryDependencies() {
        if (factoryDependencies == null) return Collections.EMPTY_LIST;
        return factoryDependencies;
    }

    /**
     * Same first-match scan as getSharedDependency, over the factory dependencies.
     */
    public final FactoryDependency getFactoryDependency(String versionlessRef) {
        FactoryDependency answer = null;
        if (versionlessRef != null && factoryDependencies != null) {
            Iterator<FactoryDependency> i = factoryDependencies.iterator();
            while (i.hasNext()) {
                FactoryDependency ed = i.next();
                if (ed.getVersionlessRef().equals(versionlessRef)) {
                    answer = ed;
                    break;
                }
            }
        }
        return answer;
    }

    public final List<ComponentDependency> getComponentDependencies() {
        if (componentDependencies == null) return Collections.EMPTY_LIST;
        return componentDependencies;
    }
}
