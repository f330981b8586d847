/*
 * Stand-in for a management plug-in: a management context that keeps a registry of the
 * manageable extensions initialized with it. The registry is open between init and finalize,
 * and again after unFinalize; destroy empties it.
 */
package stubs.management;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.ManageableExtension;
import org.mibetix.specification.eoa.ext.management.ManagementContextFactory;
import org.mibetix.specification.eoa.ext.management.ManagementException;
import org.mibetix.specification.eoa.system.ManagementContext;

public class RegistryContextFactory extends ManagementContextFactory {

    public static final String NAMESPACE = "urn:stubs:management:registry";

    public static interface Provider extends ManagementContextFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class RegistryProvider implements Provider {
        public String spi_getName() {
            return "extension registry";
        }
    }

    public String getExtensionType() {
        return NAMESPACE;
    }

    public ManagementContext createManagementContext() {
        return new RegistryContext(this);
    }

    /**
     * Registers the extension with each registry among the management contexts.
     */
    public static void register(Set<ManagementContext> managementContexts, ManageableExtension extension)
            throws ManagementException {
        if (managementContexts == null) return;
        for (ManagementContext context : managementContexts) {
            if (context instanceof RegistryContext) {
                ((RegistryContext)context).register(extension);
            }
        }
    }

    public static class RegistryContext extends ManagementContext {

        private final ContextProvider provider;

        RegistryContext(RegistryContextFactory factory) {
            this(factory, new ContextProvider());
        }

        private RegistryContext(RegistryContextFactory factory, ContextProvider provider) {
            super(factory, provider, factory.createContextEtcDir(), factory.createContextVarDir());
            this.provider = provider;
        }

        public synchronized void register(ManageableExtension extension) throws ManagementException {
            if (!provider.open) {
                throw new ManagementException("Registry is closed; " + extension + " is not registered.");
            }
            provider.registered.add(extension);
        }

        public synchronized Set<ManageableExtension> getRegistered() {
            return new LinkedHashSet<ManageableExtension>(provider.registered);
        }

        /**
         * The lifecycle calls that reached the provider, each with the context class loader it ran
         * under.
         */
        public synchronized List<Object[]> getCalls() {
            return new ArrayList<Object[]>(provider.calls);
        }
    }

    static class ContextProvider implements ManagementContext.Provider {

        private final Set<ManageableExtension> registered = new LinkedHashSet<ManageableExtension>();
        private final List<Object[]> calls = new ArrayList<Object[]>();
        private boolean open;

        public void spi_setConsumer(Extension extension) {
        }

        private void call(String name) {
            calls.add(new Object[] { name, Thread.currentThread().getContextClassLoader() });
        }

        public void spi_init() {
            call("init");
            open = true;
        }

        public void spi_finalize() {
            call("finalize");
            open = false;
        }

        public void spi_unFinalize() {
            call("unFinalize");
            open = true;
        }

        public void spi_destroy() {
            call("destroy");
            open = false;
            registered.clear();
        }
    }
}
