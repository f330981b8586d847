/*
 * TypeDefinition is a schema component that always reports the TYPE_DEFINITION type and records
 * whether it is a simple type. Its validation adds nothing beyond what SchemaComponent already
 * checks.
 */
package org.mibetix.specification.eoa.component.types;

import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;

public final class TypeDefinition extends SchemaComponent {

    boolean isSimpleType;


    public TypeDefinition(
        String name,
        Map<QName, SchemaFragment> fragments,
        boolean isSimpleType
        ) {

        // Name and fragments go to SchemaComponent as given; only the simple-type flag is kept
        // here.
        super(name, fragments);
        this.isSimpleType = isSimpleType;
    }

    @Override
    public SchemaComponent.Type getType() {
        return SchemaComponent.Type.TYPE_DEFINITION;
    }

    public boolean isSimpleType() {
        return isSimpleType;
    }

    @Override
    void validate()
        throws DeploymentException {

        super.validate();
    }

}
