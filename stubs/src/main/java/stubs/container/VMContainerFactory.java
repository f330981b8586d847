/*
 * Stand-in for a container plug-in: a container holding the connectors its descriptor names, each
 * created through the deployed connector factory of its type and impl, one of them its system data
 * source.
 */
package stubs.container;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.connector.ConnectorFactory;
import org.mibetix.specification.eoa.ext.container.ContainerException;
import org.mibetix.specification.eoa.ext.container.ContainerFactory;
import org.mibetix.specification.eoa.ext.management.ManagementException;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.SystemContext;
import org.mibetix.specification.eoa.system.container.ConnectionSupport;
import org.mibetix.specification.eoa.system.container.Connector;
import org.mibetix.specification.eoa.system.container.Container;
import org.w3c.dom.Element;

import stubs.management.RegistryContextFactory;
import stubs.xml.Dom;

public class VMContainerFactory extends ContainerFactory {

    public static final String NAMESPACE = "urn:stubs:container";

    public static interface Provider extends ContainerFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class VMProvider implements Provider {
        public String spi_getName() {
            return "in-process container";
        }
    }

    public String getExtensionType() {
        return NAMESPACE;
    }

    public Container createContainer(DOMSource descriptor) throws ContainerException {
        Element element = (Element)descriptor.getNode();
        VMContainer container = new VMContainer(this, Dom.attribute(element, "systemDataSource"));
        for (Element connector : Dom.children(element, NAMESPACE, "connector")) {
            ConnectorFactory factory = SystemContext.getContext().getSystem()
                .getConnectorFactory(connector.getAttribute("type"), connector.getAttribute("impl"));
            if (factory == null) {
                throw new ContainerException("Connector '" + connector.getAttribute("type") + "' impl '"
                    + connector.getAttribute("impl") + "' is undefined.");
            }
            Properties properties = new Properties();
            for (Element property : Dom.children(connector, NAMESPACE, "property")) {
                properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
            }
            try {
                container.connectors.put(connector.getAttribute("name"),
                    factory.createConnector(connector.getAttribute("name"), container, properties, false));
            } catch (Exception e) {
                throw new ContainerException(e);
            }
        }
        return container;
    }

    public static class VMContainer extends Container implements ConnectionSupport {

        private final Map<String, Connector> connectors = new LinkedHashMap<String, Connector>();
        private final String systemDataSource;

        VMContainer(VMContainerFactory factory, String systemDataSource) {
            super(factory, new Container.Provider() {
                public void spi_setConsumer(Extension extension) {
                }
            }, factory.createContainerEtcDir(), factory.createContainerVarDir());
            this.systemDataSource = systemDataSource;
        }

        public Connector getConnector(String name) {
            return connectors.get(name);
        }

        public Collection<Connector> getConnectors() {
            return Collections.unmodifiableCollection(connectors.values());
        }

        public Connector getSystemDataSource() {
            return systemDataSource == null ? null : connectors.get(systemDataSource);
        }

        public void init(Set<ManagementContext> managementContexts) throws ManagementException {
            RegistryContextFactory.register(managementContexts, this);
        }

        public void destroy() {
            connectors.clear();
        }
    }
}
