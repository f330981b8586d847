/*
 * Stand-in for an application feature plug-in: auditing. A policy assertion of its vocabulary,
 * such as audit:Audited, in the private policy of an endpoint action installs an audit module on
 * the action, which stamps each message it processes with its sequence number.
 */
package stubs.audit;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.mibetix.specification.eoa.component.engine.rt.ApplicationModule;
import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.FeatureModule;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.component.policy.rt.ActionPolicy;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.server.ApplicationFeature;
import org.mibetix.specification.eoa.system.server.Feature;

public class AuditFeatureFactory extends FeatureFactory {

    public static final String FEATURE_TYPE = "urn:stubs:feature:audit";
    public static final String FEATURE_IMPL = "stamp";
    /**
     * The policy vocabulary of the feature, and the namespace of its stamp.
     */
    public static final String NAMESPACE = "urn:stubs:audit";

    public static interface Provider extends FeatureFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class AuditProvider implements Provider {
        public String spi_getName() {
            return "auditing";
        }

        public String spi_getFeatureImpl() {
            return FEATURE_IMPL;
        }
    }

    public String getExtensionType() {
        return FEATURE_TYPE;
    }

    public Feature createFeature() {
        return new AuditFeature(this);
    }

    public static class AuditFeature extends ApplicationFeature {
        AuditFeature(AuditFeatureFactory factory) {
            super(factory, new FeatureProvider(), factory.createFeatureEtcDir(), factory.createFeatureVarDir());
        }
    }

    static class FeatureProvider implements ApplicationFeature.Provider {

        private AuditFeature feature;

        public void spi_setConsumer(Extension extension) {
            feature = (AuditFeature)extension;
        }

        public String spi_getFeatureImpl() {
            return FEATURE_IMPL;
        }

        public void spi_init(Set<ManagementContext> managementContexts) {
        }

        public void spi_destroy() {
        }

        public ApplicationModule spi_createApplicationModules(EndpointActionReference endpointActionReference,
                ActionPolicy privatePolicy) {
            return new AuditModule(feature);
        }

        public ApplicationModule spi_createSpringApplicationModule() {
            return new AuditModule(feature);
        }

        public Set<String> spi_getPolicyVocabularyNamespaces() {
            return Collections.singleton(NAMESPACE);
        }

        public void spi_destroyFeatureModule(FeatureModule featureModule) {
        }
    }

    /**
     * Stamps the content of each message it processes with the number of messages it processed.
     */
    public static class AuditModule extends ApplicationModule {

        AuditModule(AuditFeature feature) {
            super(new ApplicationModule.Provider() {
                private int sequence;

                public void spi_setConsumer(Extension extension) {
                }

                public synchronized void spi_processMessage(Message message) {
                    sequence++;
                    if (message != null && message.getContent() != null) {
                        message.getContent().setAttributeNS(NAMESPACE, "audit:sequence", String.valueOf(sequence));
                    }
                }

                public Map<String, WSSpecification> spi_getSupportedVersions() {
                    return Collections.emptyMap();
                }

                public short spi_getRelativeOrder() {
                    return 0;
                }
            }, feature);
        }
    }
}
