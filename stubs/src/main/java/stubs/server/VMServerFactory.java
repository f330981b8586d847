/*
 * Stand-in for a server plug-in: a server that holds the features its descriptor enables, each
 * created through the deployed feature factory of its type and impl.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.ExtensionException;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;
import org.mibetix.specification.eoa.ext.feature.ws.transport.rt.TransportProtocolRT;
import org.mibetix.specification.eoa.ext.server.ServerException;
import org.mibetix.specification.eoa.ext.server.ServerFactory;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.SystemContext;
import org.mibetix.specification.eoa.system.server.EnabledFeature;
import org.mibetix.specification.eoa.system.server.Feature;
import org.mibetix.specification.eoa.system.server.Server;
import org.mibetix.specification.eoa.system.server.TransportFeature;
import org.w3c.dom.Element;

import stubs.management.RegistryContextFactory;
import stubs.xml.Dom;

public class VMServerFactory extends ServerFactory {

    public static final String NAMESPACE = "urn:stubs:server";

    public static interface Provider extends ServerFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class VMProvider implements Provider {
        public String spi_getName() {
            return "in-process server";
        }
    }

    public String getExtensionType() {
        return NAMESPACE;
    }

    /**
     * Each feature element of the descriptor enables the feature of its type and impl.
     */
    public Server createServer(DOMSource serverDescriptor) throws ServerException {
        Element descriptor = (Element)serverDescriptor.getNode();
        List<Feature> features = new ArrayList<Feature>();
        for (Element element : Dom.children(descriptor, NAMESPACE, "feature")) {
            EnabledFeature enabled = new EnabledFeature(element.getAttribute("type"), Dom.attribute(element, "impl"));
            FeatureFactory factory = SystemContext.getContext().getSystem()
                .getFeatureFactory(enabled.getType(), enabled.getFeatureImpl());
            if (factory == null) {
                throw new ServerException("Feature '" + enabled.getType() + "' impl '" + enabled.getFeatureImpl()
                    + "' is undefined.");
            }
            try {
                features.add(factory.createFeature());
            } catch (ExtensionException e) {
                throw new ServerException(e);
            }
        }
        return new VMServer(this, features);
    }

    /**
     * The server, holding its features in the order enabled.
     */
    public static class VMServer extends Server {

        private final List<Feature> features;

        VMServer(VMServerFactory factory, List<Feature> features) {
            super(factory, new Server.Provider() {
                public void spi_setConsumer(Extension extension) {
                }
            }, factory.createServerEtcDir(), factory.createServerVarDir());
            this.features = Collections.unmodifiableList(features);
        }

        public <T extends Feature> T getFeature(Class<T> featureClass) {
            for (Feature feature : features) {
                if (featureClass.isInstance(feature)) return featureClass.cast(feature);
            }
            return null;
        }

        public Feature getFeature(String type) {
            for (Feature feature : features) {
                if (feature.getExtensionType().equals(type)) return feature;
            }
            return null;
        }

        public List<Feature> getFeatures() {
            return features;
        }

        public TransportFeature getTransportFeature(Class<? extends TransportProtocolRT> featureClass) {
            for (Feature feature : features) {
                if (feature instanceof TransportFeature
                        && ((TransportFeature)feature).getTransportProtocol().equals(featureClass)) {
                    return (TransportFeature)feature;
                }
            }
            return null;
        }

        public void init(Set<ManagementContext> managementContexts) throws ExtensionException {
            RegistryContextFactory.register(managementContexts, this);
            for (Feature feature : features) {
                feature.init(managementContexts);
            }
        }

        public void destroy() {
            for (Feature feature : features) {
                feature.destroy();
            }
        }
    }
}
