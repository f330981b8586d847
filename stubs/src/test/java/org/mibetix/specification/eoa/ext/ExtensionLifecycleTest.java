package org.mibetix.specification.eoa.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.container.Container;
import org.mibetix.specification.eoa.system.server.Feature;

import stubs.container.VMConnectorFactory;
import stubs.host.ConsoleLog;
import stubs.host.HostSystem;
import stubs.host.Start;
import stubs.management.RegistryContextFactory;

/**
 * Extensions created through their deployed factories at boot: folders, lifecycles, management.
 */
class ExtensionLifecycleTest {

    HostSystem system;
    RegistryContextFactory.RegistryContext registry;

    @BeforeEach
    void boot() throws Exception {
        system = Start.boot(new File("sample"), new ConsoleLog(null, false));
        registry = (RegistryContextFactory.RegistryContext)system.getManagementContexts().iterator().next();
    }

    private void assertFolders(ManageableExtension extension, String artifact) {
        assertEquals(new File(system.getSystemEtcDir(), "stubs.plugins." + artifact), extension.getExtensionEtcDir());
        assertEquals(new File(system.getSystemVarDir(), "stubs.plugins." + artifact), extension.getExtensionVarDir());
        assertTrue(extension.getExtensionEtcDir().isDirectory() && extension.getExtensionVarDir().isDirectory());
    }

    @Test
    void extensionsGetFoldersNamedAfterTheirFactoryDeployment() {
        assertFolders(system.getServer(), "server-vm");
        assertFolders(system.getContainer(), "container-vm");
        Feature feature = system.getServer().getFeatures().get(0);
        assertFolders(feature, "transport-vm");
        assertEquals(new File(system.getSystemVarDir(), "stubs.plugins.management-registry"),
            registry.getExtensionVarDir());
        assertTrue(registry.getExtensionEtcDir().isDirectory());

        Container container = system.getContainer();
        assertSame(container.getConnector("system"), container.getSystemDataSource());
        assertEquals("memory", ((VMConnectorFactory.VMConnector)container.getSystemDataSource()).getProperty("location"));
    }

    @Test
    void managementContextLifecycleReachesProviderOnceEachUnderFactoryLoader() throws Exception {
        ManagementContext context = ((RegistryContextFactory)registry.getExtensionFactory()).createManagementContext();
        context.init();
        context.init();
        context.unFinalize();
        context.finalize();
        context.finalize();
        context.unFinalize();
        context.destroy();

        List<String> names = new ArrayList<String>();
        for (Object[] call : ((RegistryContextFactory.RegistryContext)context).getCalls()) {
            names.add((String)call[0]);
            assertSame(registry.getExtensionFactory().getFactoryContext().getClassLoader(), call[1]);
        }
        assertEquals(List.of("init", "finalize", "unFinalize", "destroy"), names);
    }

    @Test
    void managementContextsReachManageableExtensionInit() {
        assertTrue(registry.getRegistered().contains(system.getServer()));
        assertTrue(registry.getRegistered().contains(system.getContainer()));
        assertTrue(registry.getRegistered().contains(
            system.getBinding(new QName("urn:sample:quotes", "QuoteBinding")).getRuntimeProvider()));
        assertTrue(registry.getRegistered().contains(
            system.getEngine(new QName("urn:sample:quotes", "QuoteEngine")).getRuntimeProvider()));
    }
}
