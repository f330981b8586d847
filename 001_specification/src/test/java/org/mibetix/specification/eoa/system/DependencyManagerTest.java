/*
 * Tests how DependencyManager.createInstance picks its provider from a services file at
 * PROVIDER_CONFIGURATION_PATH, found through a SystemClassLoader whose only URL is a per-test
 * temporary directory. A file that names one class, with comment and blank lines around it, yields
 * an instance of that class. A missing file, a class named twice, a file of comments only, or a
 * name that cannot be loaded each give a SystemException.
 */
package org.mibetix.specification.eoa.system;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.Dependency;
import org.mibetix.specification.eoa.SystemDependencies;

class DependencyManagerTest {

    /** The provider named in the services file. */
    public static class Named extends DependencyManager {
        public void init(File localRepo) { }
        public void destroy() { }
        public String getProjectDescriptorName() { return null; }
        public String getConfigurationFileName() { return null; }
        public SystemDependencies modelSystemDependencies(File dir) { return null; }
        public Dependency resolveDependency(String g, String a, String v, String c) { return null; }
    }

    @TempDir
    Path tmp;

    /**
     * A null argument writes no services file, so the loader sees an empty directory; any other
     * text becomes the whole file, with the parent folders made first.
     */
    private SystemClassLoader loader(String services) throws Exception {
        if (services != null) {
            Path file = tmp.resolve(DependencyManager.PROVIDER_CONFIGURATION_PATH);
            Files.createDirectories(file.getParent());
            Files.writeString(file, services);
        }
        return new SystemClassLoader(new URL[] { tmp.toUri().toURL() });
    }

    @Test
    void createsTheProviderNamedInTheServicesFile() throws Exception {
        // The text holds a comment line, the class name followed by spaces and a trailing comment,
        // and two newlines. The test expects everything except the name to be ignored.
        DependencyManager manager = DependencyManager.createInstance(
            loader("# provider\n" + Named.class.getName() + "  # the only one\n\n"));
        assertTrue(manager instanceof Named);
    }

    @Test
    void rejectsMissingFileAndOtherThanOneClass() throws Exception {
        assertThrows(SystemException.class, () -> DependencyManager.createInstance(loader(null)));
        // The same class named twice is still rejected, so a duplicate line is not merged into a
        // single entry.
        assertThrows(SystemException.class, () -> DependencyManager.createInstance(
            loader(Named.class.getName() + "\n" + Named.class.getName() + "\n")));
        // A file whose only line is a comment counts as naming no class at all.
        assertThrows(SystemException.class, () -> DependencyManager.createInstance(loader("# none\n")));
        // A well-formed name that the loader cannot find fails in the same way as a missing file.
        assertThrows(SystemException.class, () -> DependencyManager.createInstance(loader("no.such.Manager")));
    }
}
