/*
 * Tests Resource, which resolves a location against a class loader: classpath: locations go
 * through the loader, and file URIs are read directly. Missing, relative or unparsable locations
 * are expected to report that they do not exist, and getInputStream throws IOException for them.
 */
package org.mibetix.specification.eoa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceTest {

    @TempDir
    Path tmp;

    @Test
    void readsClasspathAndFileLocations() throws Exception {
        // Leading byte order mark lets the boolean of getText be checked: true strips it and false
        // keeps it.
        Files.writeString(tmp.resolve("a.txt"), "\uFEFFhello");
        // Null parent limits lookups to the temporary folder.
        ClassLoader loader = new URLClassLoader(new URL[] { tmp.toUri().toURL() }, null);

        Resource classpath = new Resource(loader, "classpath:///a.txt");
        assertTrue(classpath.exists());
        assertEquals("hello", classpath.getText("UTF-8", true));
        assertEquals("\uFEFFhello", classpath.getText("UTF-8", false));

        Resource file = new Resource(loader, tmp.resolve("a.txt").toUri().toString());
        assertEquals("hello", file.getText("UTF-8", true));
    }

    @Test
    void missingOrRelativeLocationDoesNotExist() throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] { tmp.toUri().toURL() }, null);
        // Covers a single-slash classpath form, a missing file URI, a relative name and a string
        // containing a space.
        for (String location : new String[] { "classpath:/missing.txt",
                tmp.resolve("missing.txt").toUri().toString(), "a.txt", "bad location" }) {
            Resource resource = new Resource(loader, location);
            assertFalse(resource.exists(), location);
            assertThrows(IOException.class, resource::getInputStream, location);
        }
    }
}
