/*
 * Tests ExtensionFactoryManager deploying extension factories from folders. Each test writes a
 * deployment descriptor that names a provider class into a temporary folder. It wraps that folder
 * in an ExtensionFactoryContext whose DeploymentClassLoader covers it, then calls deploy. The
 * manager is expected to instantiate the concrete factory that encloses the provider's interface
 * and register it by ref and by extension namespace. It is expected to reject a missing
 * descriptor, a missing provider element, an abstract factory and a duplicate namespace.
 */
package org.mibetix.specification.eoa.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.xml.transform.dom.DOMSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.DeploymentClassLoader;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.SharedClassLoader;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.ext.message.MessageFactory;

class ExtensionFactoryManagerTest {

    /**
     * Extension type of the test factory; every lookup by namespace in these tests uses it.
     */
    static final String NAMESPACE = "urn:test:message";

    /**
     * A test plug-in: a concrete factory with its nested Provider interface.
     */
    public static class TestMessageFactory extends MessageFactory {

        public String getExtensionType() { return NAMESPACE; }

        public Message createDefaultMessage(InterfaceMessage interfaceMessage) { return null; }

        public Set<Message> readProviders(ComponentContext componentContext, DOMSource document) {
            return Set.of();
        }

        /**
         * A provider implementing this nested interface points the manager at the enclosing
         * concrete TestMessageFactory, in contrast with AbstractFactoryProvider.
         */
        public static interface Provider extends MessageFactory.Provider {
        }
    }

    /**
     * Named in descriptors; its spi_getName value is expected to become the factory's name.
     */
    public static class TestProvider implements TestMessageFactory.Provider {
        public String spi_getName() { return "test message factory"; }
    }

    /** Implements the provider interface of an abstract factory. */
    public static class AbstractFactoryProvider implements MessageFactory.Provider {
        /**
         * Its interface is nested in the abstract MessageFactory, so there is no concrete factory
         * to instantiate and deploying it must fail.
         */
        public String spi_getName() { return "abstract"; }
    }

    @TempDir
    Path tmp;

    /**
     * JUnit creates a new test instance per method, so each test gets an empty manager; the shared
     * loader has no URLs.
     */
    private final ExtensionFactoryManager manager =
        new ExtensionFactoryManager(new SharedClassLoader(new URL[0]));

    /**
     * A null descriptor leaves the folder without META-INF/eoa/deployment.xml; mkdirs is needed
     * for that case, since createDirectories has already made the folder otherwise.
     */
    private ExtensionFactoryContext context(String artifactID, String descriptor) throws Exception {
        File dir = tmp.resolve(artifactID).toFile();
        if (descriptor != null) {
            Path path = dir.toPath().resolve("META-INF/eoa/deployment.xml");
            Files.createDirectories(path.getParent());
            Files.writeString(path, descriptor);
        }
        dir.mkdirs();
        ExtensionFactoryDeployment deployment = new ExtensionFactoryDeployment("org.test", artifactID,
            "1.0", "eoa-factory", dir, new ExtensionFactoryDependencies());
        // Parent is the test's own loader, so the provider and factory classes resolve from the
        // test classes.
        return new ExtensionFactoryContext(deployment, new DeploymentClassLoader(artifactID,
            new URL[] { dir.toURI().toURL() }, getClass().getClassLoader()));
    }

    /**
     * The spaces around the class name check that the factory text is trimmed before loading.
     */
    private static String descriptor(Class<?> providerClass) {
        return "<deployment xmlns='http://mibetix.org/specification/eoa/1.0/deployment'>"
            + "<provider><factory> " + providerClass.getName() + " </factory></provider></deployment>";
    }

    @Test
    void deploysFactoryFromFolderAndFindsIt() throws Exception {
        ExtensionFactoryContext context = context("message", descriptor(TestProvider.class));
        manager.deploy(context);

        // Ref is organization/artifact/extension, here org.test/message/eoa-factory.
        ExtensionFactory factory = manager.getExtensionFactory("org.test/message/eoa-factory");
        assertTrue(factory instanceof TestMessageFactory);
        assertSame(factory, manager.getMessageFactory(NAMESPACE));
        assertSame(factory, manager.getProviderReader(NAMESPACE));
        assertSame(context, factory.getFactoryContext());
        assertEquals("test message factory", factory.getName());
        // A message factory is not returned as a binding factory for the same namespace.
        assertNull(manager.getBindingFactory(NAMESPACE));
    }

    @Test
    void rejectsMissingDescriptorAndProvider() throws Exception {
        DeploymentException missing = assertThrows(DeploymentException.class,
            () -> manager.deploy(context("none", null)));
        // The error names the missing descriptor path; redeploying the same artifact once the
        // descriptor exists is expected to succeed, so the failed attempt registered nothing.
        assertTrue(missing.getMessage().contains("META-INF/eoa/deployment.xml"));
        manager.deploy(context("none", descriptor(TestProvider.class)));
        assertTrue(manager.getMessageFactory(NAMESPACE) instanceof TestMessageFactory);

        DeploymentException noProvider = assertThrows(DeploymentException.class,
            () -> manager.deploy(context("empty",
                "<deployment xmlns='http://mibetix.org/specification/eoa/1.0/deployment'/>")));
        // An empty deployment element has no provider to read.
        assertTrue(noProvider.getMessage().contains("'provider' element"));
    }

    @Test
    void rejectsProviderNotNestedInConcreteFactory() throws Exception {
        DeploymentException e = assertThrows(DeploymentException.class,
            () -> manager.deploy(context("abstract", descriptor(AbstractFactoryProvider.class))));
        assertTrue(e.getMessage().contains("is abstract"));
    }

    @Test
    void rejectsSecondProviderReaderForNamespace() throws Exception {
        manager.deploy(context("first", descriptor(TestProvider.class)));
        DeploymentException e = assertThrows(DeploymentException.class,
            () -> manager.deploy(context("second", descriptor(TestProvider.class))));
        // A second factory for the same namespace is refused, and the one registered first remains
        // the provider reader.
        assertTrue(e.getMessage().contains("is not unique"));
        ExtensionFactory reader = (ExtensionFactory)manager.getProviderReader(NAMESPACE);
        assertEquals("org.test/first/eoa-factory", reader.getFactoryContext().getDeployment().getRef());
    }
}
