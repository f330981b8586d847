/*
 * Stand-in for a Maven dependency manager: models the system's pom.xml with maven-model and
 * resolves artifacts to their unpacked folders (groupId path/artifactId/version) in a local
 * repository folder. Nothing is downloaded.
 */
package stubs.maven;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.mibetix.specification.eoa.ComponentDependency;
import org.mibetix.specification.eoa.FactoryDependency;
import org.mibetix.specification.eoa.SharedDependency;
import org.mibetix.specification.eoa.SystemDependencies;
import org.mibetix.specification.eoa.ext.ExtensionException;
import org.mibetix.specification.eoa.ext.dependency.maven20.MavenComponentDependency;
import org.mibetix.specification.eoa.ext.dependency.maven20.MavenDependencyManager;
import org.mibetix.specification.eoa.ext.dependency.maven20.MavenFactoryDependency;
import org.mibetix.specification.eoa.ext.dependency.maven20.MavenSharedDependency;

public class StubMavenDependencyManager extends MavenDependencyManager {

    private File localRepo;

    public void init(File localRepo) throws ExtensionException {
        if (!localRepo.isDirectory()) {
            throw new ExtensionException("Local repository " + localRepo + " is not a folder.");
        }
        this.localRepo = localRepo;
    }

    public void destroy() {
        localRepo = null;
    }

    /**
     * Dependencies are sorted by their Maven type and scope; any other dependency is left out.
     */
    public SystemDependencies modelSystemDependencies(File dir) throws ExtensionException {
        Model model;
        try (Reader reader = new FileReader(new File(dir, getProjectDescriptorName()))) {
            model = new MavenXpp3Reader().read(reader);
        } catch (Exception e) {
            throw new ExtensionException("Error reading " + new File(dir, getProjectDescriptorName()) + ". " + e, e);
        }
        List<SharedDependency> shared = new ArrayList<SharedDependency>();
        List<FactoryDependency> factories = new ArrayList<FactoryDependency>();
        List<ComponentDependency> components = new ArrayList<ComponentDependency>();
        for (Dependency d : model.getDependencies()) {
            if (is(d, MavenFactoryDependency.TYPE, MavenFactoryDependency.SCOPE)) {
                factories.add(new ArtifactDependency.Factory(d.getGroupId(), d.getArtifactId(), d.getVersion()));
            } else if (is(d, MavenComponentDependency.TYPE, MavenComponentDependency.SCOPE)) {
                components.add(new ArtifactDependency.Component(d.getGroupId(), d.getArtifactId(), d.getVersion()));
            } else if (is(d, MavenSharedDependency.TYPE, MavenSharedDependency.SCOPE)) {
                shared.add(new ArtifactDependency.Shared(d.getGroupId(), d.getArtifactId(), d.getVersion(),
                    !d.isOptional()));
            }
        }
        String groupId = model.getGroupId() != null ? model.getGroupId()
            : model.getParent() == null ? null : model.getParent().getGroupId();
        String version = model.getVersion() != null ? model.getVersion()
            : model.getParent() == null ? null : model.getParent().getVersion();
        return new SystemDependencies(groupId, model.getArtifactId(), version, shared, factories, components);
    }

    private static boolean is(Dependency dependency, String type, String scope) {
        return type.equals(dependency.getType()) && scope.equals(dependency.getScope());
    }

    public ArtifactDependency resolveDependency(String groupId, String artifactId, String version,
            String classifier) throws ExtensionException {
        if (localRepo == null) {
            throw new ExtensionException("Dependency manager is not initialized.");
        }
        File folder = new File(localRepo, groupId.replace('.', File.separatorChar) + File.separator + artifactId
            + File.separator + version + (classifier == null ? "" : "-" + classifier));
        if (!folder.isDirectory()) {
            throw new ExtensionException("Artifact " + groupId + ":" + artifactId + ":" + version
                + " is not unpacked in " + localRepo + ".");
        }
        return new ArtifactDependency(groupId, artifactId, version, null, folder);
    }
}
