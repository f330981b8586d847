/*
 * Represents one named part of an interface message, which refers by namespace, component type and
 * local name to a component defined in some Schema. The referenced Schema and its component stay
 * unset until establishReference resolves them through the root component's context, which
 * InterfaceMessage.establishReferences calls for each part. The part is identified by a fragment
 * pointer made of the owning message's local name and the part name. Equality and hashing cover
 * only the part name, the schema component name and the type.
 */
package org.mibetix.specification.eoa.component.message;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.types.Schema;
import org.mibetix.specification.eoa.component.types.SchemaComponent;

public class MessagePart extends NestedComponent<InterfaceMessage,InterfaceMessage>
    implements ComponentReference.SchemaComponentReference  {

    private String partName;
    private String schemaComponentNamespace;
    private SchemaComponent.Type schemaComponentType;
    private String schemaComponentName;

    private RootComponent.ComponentName schemaName;
    private Schema schema;
    private SchemaComponent schemaComponent;

    /**
     * The part name that AnyMessage gives its single part.
     */
    public static final String PAYLOAD = "payload";

    public MessagePart(
        String partName,
        String schemaComponentNamespace,
        SchemaComponent.Type schemaComponentType,
        String schemaComponentName
    ) {
        if (partName == null) throw new IllegalArgumentException("name null");
        this.partName = partName;

        if (schemaComponentNamespace == null) throw new IllegalArgumentException("schemaComponentNamespace null");
        this.schemaComponentNamespace = schemaComponentNamespace;

        if (schemaComponentType == null) throw new IllegalArgumentException("schemaComponentType null");
        this.schemaComponentType = schemaComponentType;

        if (schemaComponentName == null) throw new IllegalArgumentException("schemaComponentName null");
        this.schemaComponentName = schemaComponentName;

        // Until establishReference succeeds, the referenced name carries the component namespace
        // with a fixed local part; it is then replaced by the resolved schema's real name.
        schemaName = new RootComponent.ComponentName(schemaComponentNamespace, "foo");
    }

    public String getName() {
        return partName;
    }

    public String getSchemaComponentNamespace() {
        return schemaComponentNamespace;
    }

    /**
     * Creates a new QName on every call from the stored namespace and local name.
     */
    public QName getSchemaComponentQName() {
        return new QName(schemaComponentNamespace, schemaComponentName);
    }

    public String getSchemaComponentName() {
        return schemaComponentName;
    }

    public SchemaComponent.Type getSchemaComponentType() {
        return schemaComponentType;
    }

    public Class<Schema> getReferencedComponentClass() {
        return Schema.class;
    }


    public SchemaComponent getSchemaComponent() {
        return schemaComponent;
    }


    public Schema getReferencedComponent() {
        return schema;
    }

    public RootComponent.ComponentName getReferencedComponentName() {
        return schemaName;
    }

    public RootComponent.ComponentType getReferencedComponentType() {
        return RootComponent.ComponentType.SCHEMA;
    }

    /**
     * Package-private, so it is driven from InterfaceMessage.establishReferences once the parent
     * has been set. It finds the Schema through the root component's context, fails if none is
     * found, then looks up the component by type and local name.
     */
    void establishReference() throws DeploymentException {

        // The guard tests schemaComponent rather than schema, so a lookup that left it null is
        // repeated on the next call.
        if (schemaComponent != null) return;

        // The context is passed this part as the reference, and can read the expected class, type
        // and name from the getters above.
        schema = getRootComponent().getComponentContext().findReferencedComponent(this);
        if (schema == null) {
            throw new DeploymentException(
                "ComponentReference '"
                    + getFragmentIdentifier()
                    + "' is invalid. Schema which defines schema component "
                    + new QName(schemaComponentNamespace, schemaComponentName)
                    + " typed as a "
                    + schemaComponentType
                    + ", is undefined."
            );
        }
        schemaComponent = schema.getSchemaComponent(schemaComponentType, schemaComponentName);
        // Taking the name from the resolved schema makes getReferencedComponentName report the
        // schema that was actually found.
        schemaName = schema.getName();
        
    }  
    /**
     * Cached after the first build. For example, part "payload" in message {urn:m}Order gives
     * namespace urn:m, type "interfaceMessagePart" and pointer "Order/payload".
     */
    public final FragmentIdentifier getFragmentIdentifier() {

        if (fragmentIdentifier == null) {

            QName rootName = getRootComponent().getName();
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(rootName.getLocalPart());
            pointerPart.append("/");
            pointerPart.append(partName);

            fragmentIdentifier = new FragmentIdentifier(
                rootName.getNamespaceURI(),
                FragmentIdentifier.Scheme.EOA,
                "interfaceMessagePart",
                pointerPart.toString()
            );
        }
        return fragmentIdentifier;
    }

    void setParent(InterfaceMessage parent) {
        this.parent = parent;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("name: ");
        sb.append(getName());
        sb.append(System.getProperty("line.separator"));
        sb.append("schemaComponentName:");
        sb.append(schemaComponentName);
        sb.append(System.getProperty("line.separator"));
        sb.append("schemaComponentType:");
        sb.append(schemaComponentType);
        return sb.toString();
    }

    public final int hashCode() {
        return (hashCode(getName())
            + hashCode(schemaComponentName)
            + hashCode(schemaComponentType));
    }

    /**
     * The schema component namespace is not compared, so parts that differ only in namespace count
     * as equal, and hashCode agrees with this.
     */
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof MessagePart)) return false;

        if ((getName() != ((MessagePart)obj).getName())
            && (getName() == null || !getName().equals(((MessagePart)obj).getName()))
            || (schemaComponentName != ((MessagePart)obj).schemaComponentName)
            && (schemaComponentName == null || !schemaComponentName.equals(((MessagePart)obj).schemaComponentName))
            || (schemaComponentType != ((MessagePart)obj).schemaComponentType)
            && (schemaComponentType == null || !schemaComponentType.equals(((MessagePart)obj).schemaComponentType))) {
            return false;
        }
        return true;
    }

    private int hashCode( Object object ) {
        return ( null == object ) ? 0: object.hashCode();
    }  
}
