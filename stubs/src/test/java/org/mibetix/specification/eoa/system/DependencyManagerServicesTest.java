package org.mibetix.specification.eoa.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.mibetix.specification.eoa.Dependency;
import org.mibetix.specification.eoa.SystemDependencies;
import org.mibetix.specification.eoa.ext.ExtensionException;

import stubs.host.Start;
import stubs.maven.ArtifactDependency;

/**
 * The dependency manager named by the services file models the sample system and resolves its
 * artifacts.
 */
class DependencyManagerServicesTest {

    @Test
    void modelsAndResolvesTheSampleSystem() throws Exception {
        URL classes = Start.class.getProtectionDomain().getCodeSource().getLocation();
        DependencyManager manager = DependencyManager.createInstance(
            new SystemClassLoader(getClass().getClassLoader(), new URL[] { classes }));
        manager.init(new File("sample/repository"));

        SystemDependencies dependencies = manager.modelSystemDependencies(new File("sample"));
        assertEquals("sample", dependencies.getOrganizationID());
        assertEquals(13, dependencies.getFactoryDependencies().size());
        assertEquals(2, dependencies.getComponentDependencies().size());
        assertEquals("sample/quotes/eoa-component",
            dependencies.getComponentDependencies().get(0).getVersionlessRef());
        assertTrue(dependencies.getSharedDependencies().isEmpty());

        Dependency quotes = manager.resolveDependency("sample", "quotes", "1.0", null);
        assertTrue(new File(((ArtifactDependency)quotes).getFile(), "META-INF/eoa/deployment.xml").isFile());
        assertThrows(ExtensionException.class, () -> manager.resolveDependency("sample", "quotes", "2.0", null));
        assertThrows(ExtensionException.class, () -> manager.modelSystemDependencies(new File("sample/repository")));
    }
}
