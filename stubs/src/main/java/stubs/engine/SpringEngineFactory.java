/*
 * Stand-in for an engine plug-in: reads engine provider elements, each naming its engine, the
 * Spring application context of its application and the partner engines it references, into
 * Spring engines.
 */
package stubs.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.engine.rt.EngineRT;
import org.mibetix.specification.eoa.component.engine.rt.EngineReference;
import org.mibetix.specification.eoa.component.engine.rt.ServiceReference;
import org.mibetix.specification.eoa.ext.engine.EngineFactory;
import org.w3c.dom.Element;

import stubs.xml.Dom;

public class SpringEngineFactory extends EngineFactory {

    public static final String NAMESPACE = "urn:stubs:engine:spring";

    public static interface Provider extends EngineFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class SpringProvider implements Provider {
        public String spi_getName() {
            return "Spring engine";
        }
    }

    public String getExtensionType() {
        return NAMESPACE;
    }

    public Set<EngineRT> readProviders(ComponentContext componentContext, DOMSource document)
            throws DeploymentException {
        Element element = (Element)document.getNode();
        RootComponent.ComponentName name = Dom.name(element, "name");
        String context = Dom.attribute(element, "context");
        if (name == null || context == null) {
            throw new DeploymentException("Engine provider definition must name its engine and its context.");
        }
        Map<QName, EngineReference> references = new HashMap<QName, EngineReference>();
        for (Element partner : Dom.children(element, NAMESPACE, "partner")) {
            RootComponent.ComponentName partnerName = Dom.name(partner, "engine");
            references.put(partnerName, new SpringEngineRT.SpringEngineReference(partnerName,
                new HashMap<QName, ServiceReference>(), false));
        }
        Set<EngineRT> answer = new HashSet<EngineRT>();
        answer.add(new SpringEngineRT(this, name, references, context));
        return answer;
    }
}
