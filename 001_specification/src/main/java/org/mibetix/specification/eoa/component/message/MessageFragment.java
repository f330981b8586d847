/*
 * Represents one property embedded in a message part's schema component, named by the property's
 * qualified name and tied to the part it was extracted from. InterfaceMessage.establishReferences
 * creates these and sets their parent. The fragment identifier is built lazily from the root
 * message name and this fragment's name. Equality and hashing use only the name and the part name,
 * never the wrapped SchemaFragment.
 */
package org.mibetix.specification.eoa.component.message;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.types.SchemaFragment;

public final class MessageFragment extends NestedComponent<InterfaceMessage,InterfaceMessage> {

    private QName name;
    private String partName;
    private SchemaFragment schemaFragment;

    public MessageFragment(
        QName name,
        String partName,
        SchemaFragment schemaFragment
    ) {
        if (name == null) throw new IllegalArgumentException("name null");
        this.name = name;

        if (partName == null) throw new IllegalArgumentException("partName null");
        this.partName = partName;

        if (schemaFragment == null) throw new IllegalArgumentException("schemaFragment null");
        this.schemaFragment = schemaFragment;
    }

    public final QName getName() {
        return name;
    }

    public final String getPartName() {
        return partName;
    }

    public SchemaFragment getSchemaFragment() {
        return schemaFragment;
    }

    /**
     * Built on first call and cached. For example, a root message {urn:m}Order and a fragment
     * {urn:p}id give namespace urn:m, type "interfaceMessageFragment" and pointer
     * "Order/xmlns(ns=urn:p)ns:id".
     */
    public final FragmentIdentifier getFragmentIdentifier() {

        if (fragmentIdentifier == null) {

            QName rootName = getRootComponent().getName();
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(rootName.getLocalPart());
            pointerPart.append("/");
            pointerPart.append("xmlns(ns=");
            pointerPart.append(name.getNamespaceURI());
            pointerPart.append(")");
            pointerPart.append("ns:" + name.getLocalPart());

            fragmentIdentifier = new FragmentIdentifier(
                rootName.getNamespaceURI(),
                FragmentIdentifier.Scheme.EOA,
                "interfaceMessageFragment",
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
        sb.append(System.getProperty("line.separator"));
        sb.append(name);
        sb.append(System.getProperty("line.separator"));
        sb.append("partName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(partName);
        return sb.toString();
    }

    public final int hashCode() {
        return (hashCode(name)
            + hashCode(partName));
    }

    /**
     * Two fragments with the same name and part name are equal even when they wrap different
     * SchemaFragment objects.
     */
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof MessageFragment)) return false;

        if ((name != ((MessageFragment)obj).name)
            && (name == null || !name.equals(((MessageFragment)obj).name))
            || (partName != ((MessageFragment)obj).partName)
            && (partName == null || !partName.equals(((MessageFragment)obj).partName))) {
            return false;
        }
        return true;
    }

    private int hashCode( Object object ) {
        return ( null == object ) ? 0: object.hashCode();
    }

}
