/*
 * Tests the class loader chain over the compiled test classes folder and a JUnit temporary folder.
 * A SystemClassLoader with no URLs is expected to find nothing until a SharedClassLoader is
 * attached. A SharedClassLoader built from URLs is expected to refuse addURL. An
 * ApplicationClassLoader tries its factory parent and its own URLs before falling back to the
 * component loader.
 */
package org.mibetix.specification.eoa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.system.SystemClassLoader;

class ClassLoadersTest {

    /** Loaded by the loaders under test from the test classes folder. */
    public static class Loaded {
    }

    @TempDir
    Path tmp;

    /**
     * Location the compiled Loaded class came from, so a loader given this URL defines Loaded
     * itself.
     */
    private URL testClasses() {
        return Loaded.class.getProtectionDomain().getCodeSource().getLocation();
    }

    @Test
    void systemClassLoaderFallsBackToSharedClassLoader() throws Exception {
        Files.writeString(tmp.resolve("shared.txt"), "shared");
        SystemClassLoader system = new SystemClassLoader(null, new URL[0]);
        // Before a shared loader is set, neither the class nor the resource is found.
        assertThrows(ClassNotFoundException.class, () -> system.loadClass(Loaded.class.getName()));
        assertNull(system.getResource("shared.txt"));

        SharedClassLoader shared = new SharedClassLoader(
            new URL[] { tmp.toUri().toURL(), testClasses() });
        system.setSharedClassLoader(shared);

        assertEquals(Loaded.class.getName(), system.loadClass(Loaded.class.getName()).getName());
        assertEquals(tmp.resolve("shared.txt").toUri().toURL(), system.getResource("shared.txt"));
        // The system loader is expected to report the shared loader's two URLs as its own.
        assertEquals(2, system.getURLs().length);
    }

    @Test
    void sharedClassLoaderFromURLsRefusesAddURL() throws Exception {
        URL url = tmp.toUri().toURL();
        // Built from a URL array, the shared loader is fixed, so addURL throws; the constructor
        // taking a parent gives one that accepts URLs.
        assertThrows(IllegalStateException.class, () -> new SharedClassLoader(new URL[0]).addURL(url));

        SharedClassLoader mutable = new SharedClassLoader(getClass().getClassLoader());
        mutable.addURL(url);
        assertEquals(url, mutable.getURLs()[0]);
    }

    @Test
    void applicationClassLoaderLoadsThroughFactoryThenComponentLoader() throws Exception {
        // Both have a null parent, so only their own URLs count: empty finds nothing and full
        // defines Loaded.
        DeploymentClassLoader empty = new DeploymentClassLoader("empty", new URL[0], null);
        DeploymentClassLoader full = new DeploymentClassLoader("full", new URL[] { testClasses() }, null);

        ApplicationClassLoader fromComponent =
            new ApplicationClassLoader("{urn:test}Engine", new URL[0], empty, full);
        // The empty factory parent fails, so findClass falls back to the component loader, and
        // full defines the class; resources take the same findResource fallback.
        assertSame(full, fromComponent.loadClass(Loaded.class.getName()).getClassLoader());
        assertNotNull(fromComponent.getResource(Loaded.class.getName().replace('.', '/') + ".class"));
        assertEquals("{urn:test}Engine", fromComponent.getID());

        ApplicationClassLoader fromFactory =
            new ApplicationClassLoader("{urn:test}Engine", new URL[0], full, empty);
        // Roles swapped: the parent full defines the class before findClass is reached.
        assertSame(full, fromFactory.loadClass(Loaded.class.getName()).getClassLoader());

        ApplicationClassLoader neither =
            new ApplicationClassLoader("{urn:test}Engine", new URL[0], empty, empty);
        // With both loaders empty, the component loader's ClassNotFoundException propagates out of
        // findClass.
        assertThrows(ClassNotFoundException.class, () -> neither.loadClass(Loaded.class.getName()));
    }
}
