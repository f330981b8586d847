/*
 * Stand-in for a connector plug-in: in-process connectors, each holding the properties it was
 * configured with.
 */
package stubs.container;

import java.util.Properties;

import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.connector.ConnectorFactory;
import org.mibetix.specification.eoa.system.container.ConnectionSupport;
import org.mibetix.specification.eoa.system.container.Connector;

public class VMConnectorFactory extends ConnectorFactory {

    public static final String NAMESPACE = "urn:stubs:connector";
    public static final String CONNECTOR_IMPL = "vm";

    public static interface Provider extends ConnectorFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class VMProvider implements Provider {
        public String spi_getName() {
            return "in-process connectors";
        }

        public String spi_getConnectorImpl() {
            return CONNECTOR_IMPL;
        }
    }

    public String getExtensionType() {
        return NAMESPACE;
    }

    public Connector createConnector(String name, ConnectionSupport connectionSupport, Properties properties,
            boolean recover) {
        return new VMConnector(this, name, properties);
    }

    public static class VMConnector extends Connector {

        private final Properties properties;

        VMConnector(VMConnectorFactory factory, String name, Properties properties) {
            super(factory, new Connector.Provider() {
                public void spi_setConsumer(Extension extension) {
                }
            }, name);
            this.properties = properties;
        }

        public String getProperty(String name) {
            return properties.getProperty(name);
        }
    }
}
