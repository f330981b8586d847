/*
 * Stand-in for a transport feature plug-in: the in-process (VM) transport feature, whose modules
 * carry the actions of runtime bindings that implement VMTransportProtocolRT.
 */
package stubs.transport;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.engine.rt.FeatureModule;
import org.mibetix.specification.eoa.component.engine.rt.TransportModule;
import org.mibetix.specification.eoa.component.policy.rt.ActionPolicy;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;
import org.mibetix.specification.eoa.ext.feature.ws.transport.rt.TransportProtocolRT;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.server.Feature;
import org.mibetix.specification.eoa.system.server.TransportFeature;

public class VMTransportFeatureFactory extends FeatureFactory {

    public static final String FEATURE_TYPE = "urn:stubs:feature:transport";
    public static final String FEATURE_IMPL = "vm";

    public static interface Provider extends FeatureFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class VMProvider implements Provider {
        public String spi_getName() {
            return "in-process transport";
        }

        public String spi_getFeatureImpl() {
            return FEATURE_IMPL;
        }
    }

    public String getExtensionType() {
        return FEATURE_TYPE;
    }

    public Feature createFeature() {
        return new VMTransportFeature(this);
    }

    public static class VMTransportFeature extends TransportFeature {

        VMTransportFeature(VMTransportFeatureFactory factory) {
            super(factory, new FeatureProvider(), factory.createFeatureEtcDir(), factory.createFeatureVarDir());
        }

        public Class<? extends TransportProtocolRT> getTransportProtocol() {
            return VMTransportProtocolRT.class;
        }
    }

    static class FeatureProvider implements TransportFeature.Provider {

        private VMTransportFeature feature;

        public void spi_setConsumer(Extension extension) {
            feature = (VMTransportFeature)extension;
        }

        public String spi_getFeatureImpl() {
            return FEATURE_IMPL;
        }

        public void spi_init(Set<ManagementContext> managementContexts) {
        }

        public void spi_destroy() {
        }

        public TransportModule spi_createTransportModule(EndpointActionReference endpointActionReference,
                ActionPolicy privatePolicy, ActionPolicy publicPolicy) {
            return new VMTransportModule(feature);
        }

        public TransportModule spi_createDefaultTransportModule(EndpointReference endpointReference) {
            return new VMTransportModule(feature);
        }

        /**
         * The in-process transport understands no policy vocabulary.
         */
        public Set<String> spi_getPolicyVocabularyNamespaces() {
            return Collections.emptySet();
        }

        /**
         * An in-process module holds no resources.
         */
        public void spi_destroyFeatureModule(FeatureModule featureModule) {
        }
    }

    /**
     * A module of the in-process transport, which implements no WS specification.
     */
    public static class VMTransportModule extends TransportModule {

        VMTransportModule(VMTransportFeature feature) {
            super(new TransportModule.Provider() {
                public void spi_setConsumer(Extension extension) {
                }

                public Map<String, WSSpecification> spi_getSupportedVersions() {
                    return Collections.emptyMap();
                }
            }, feature);
        }
    }
}
