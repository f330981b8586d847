/*
 * Contract for a feature module attached to an endpoint action inside an engine runtime, exposing
 * its Feature and its supported specification versions, each with a namespace, an infoset and
 * policies.
 */
package org.mibetix.specification.eoa.component.engine.rt;

import java.util.Map;
import java.util.Set;

import org.mibetix.specification.eoa.component.rt.NestedComponentRT;
import org.mibetix.specification.eoa.system.server.Feature;

public interface FeatureModule 
    extends NestedComponentRT<EngineRT, EndpointActionReference> {
    
    /**
     * EngineRT casts this to ModulableFeature to destroy the module on teardown.
     */
    Feature getFeature(); 
    
    Map<String, WSSpecification> getSupportedVersions();
    
    public interface WSSpecification {
        
        String getNamespace();
        
        Infoset getInfoSet();
        
        Set<Policy> getPolicy();
        
        public interface Infoset{};
        
        public interface Policy {
            Infoset getInfoset();
        }
    }
}
