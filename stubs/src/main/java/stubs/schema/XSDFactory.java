/*
 * Stand-in for a schema plug-in: reads XML Schema provider elements into schema documents and
 * builds the Schema component of each, with its top-level element declarations and type
 * definitions.
 */
package stubs.schema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.types.ElementDeclaration;
import org.mibetix.specification.eoa.component.types.Schema;
import org.mibetix.specification.eoa.component.types.SchemaComponent;
import org.mibetix.specification.eoa.component.types.SchemaFragment;
import org.mibetix.specification.eoa.component.types.SchemaImport;
import org.mibetix.specification.eoa.component.types.SchemaInclude;
import org.mibetix.specification.eoa.component.types.SchemaProperty;
import org.mibetix.specification.eoa.component.types.TypeDefinition;
import org.mibetix.specification.eoa.component.types.rt.SchemaDocument;
import org.mibetix.specification.eoa.ext.schema.SchemaFactory;
import org.w3c.dom.Element;

import stubs.xml.Dom;

public class XSDFactory extends SchemaFactory {

    public static interface Provider extends SchemaFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class XSDProvider implements Provider {
        public String spi_getName() {
            return "XML Schema reader";
        }
    }

    public String getExtensionType() {
        return XMLConstants.W3C_XML_SCHEMA_NS_URI;
    }

    /**
     * A schema is named by its target namespace and its id, "schema" when it has none.
     */
    public Set<SchemaDocument> readProviders(ComponentContext componentContext, DOMSource document)
            throws DeploymentException {
        Element schema = (Element)document.getNode();
        if (!"schema".equals(schema.getLocalName())) {
            throw new DeploymentException("Expected element " + new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema")
                + ", found " + schema.getLocalName() + ".");
        }
        String id = schema.getAttribute("id");
        XSDDocument answer = new XSDDocument(this, new RootComponent.ComponentName(
            schema.getAttribute("targetNamespace"), id.length() > 0 ? id : "schema"), schema);
        answer.setDocumentURI(document.getSystemId());
        Set<SchemaDocument> set = new HashSet<SchemaDocument>();
        set.add(answer);
        return set;
    }

    public Schema buildSchema(ComponentDeployment deployment, SchemaDocument schemaDocument) {
        Map<SchemaComponent.Type, Map<String, SchemaComponent>> components =
            new HashMap<SchemaComponent.Type, Map<String, SchemaComponent>>();
        Map<String, SchemaComponent> elements = new HashMap<String, SchemaComponent>();
        Map<String, SchemaComponent> types = new HashMap<String, SchemaComponent>();
        Element root = schemaDocument.getDocumentElement();
        for (Element element : Dom.children(root, XMLConstants.W3C_XML_SCHEMA_NS_URI, "element")) {
            String name = element.getAttribute("name");
            elements.put(name, new ElementDeclaration(name, new HashMap<QName, SchemaFragment>(), true));
        }
        for (String kind : new String[] { "complexType", "simpleType" }) {
            for (Element type : Dom.children(root, XMLConstants.W3C_XML_SCHEMA_NS_URI, kind)) {
                String name = type.getAttribute("name");
                types.put(name, new TypeDefinition(name, new HashMap<QName, SchemaFragment>(),
                    kind.equals("simpleType")));
            }
        }
        components.put(SchemaComponent.Type.ELEMENT_DECLARATION, elements);
        components.put(SchemaComponent.Type.TYPE_DEFINITION, types);
        return new Schema(schemaDocument.getName(), components, new HashMap<String, SchemaProperty>(),
            new HashMap<String, Set<SchemaImport>>(), new HashSet<SchemaInclude>());
    }
}
