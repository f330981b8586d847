/*
 * Stand-in for a Maven dependency manager's dependencies: an artifact of the system's pom.xml,
 * with the folder it is unpacked into once resolved.
 */
package stubs.maven;

import java.io.File;

import org.mibetix.specification.eoa.ext.dependency.maven20.MavenComponentDependency;
import org.mibetix.specification.eoa.ext.dependency.maven20.MavenFactoryDependency;
import org.mibetix.specification.eoa.ext.dependency.maven20.MavenSharedDependency;

public class ArtifactDependency implements org.mibetix.specification.eoa.Dependency {

    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String type;
    private final File file;

    public ArtifactDependency(String groupId, String artifactId, String version, String type, File file) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.type = type;
        this.file = file;
    }

    /**
     * groupId/artifactId/type, the form of an extension factory deployment's ref.
     */
    public String getVersionlessRef() {
        return groupId + "/" + artifactId + "/" + type;
    }

    public String getGroupId() { return groupId; }

    public String getArtifactId() { return artifactId; }

    public String getVersion() { return version; }

    public String getType() { return type; }

    /**
     * The unpacked folder; null until resolved.
     */
    public File getFile() { return file; }

    @Override
    public String toString() {
        return groupId + "/" + artifactId + "/" + version + "/" + type;
    }

    public static class Factory extends ArtifactDependency implements MavenFactoryDependency {
        public Factory(String groupId, String artifactId, String version) {
            super(groupId, artifactId, version, TYPE, null);
        }
    }

    public static class Component extends ArtifactDependency implements MavenComponentDependency {
        public Component(String groupId, String artifactId, String version) {
            super(groupId, artifactId, version, TYPE, null);
        }
    }

    public static class Shared extends ArtifactDependency implements MavenSharedDependency {
        private final boolean required;

        public Shared(String groupId, String artifactId, String version, boolean required) {
            super(groupId, artifactId, version, TYPE, null);
            this.required = required;
        }

        public boolean isRequired() { return required; }
    }
}
