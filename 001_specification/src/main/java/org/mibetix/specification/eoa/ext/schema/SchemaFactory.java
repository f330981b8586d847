package org.mibetix.specification.eoa.ext.schema;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.component.types.Schema;
import org.mibetix.specification.eoa.component.types.rt.SchemaDocument;
import org.mibetix.specification.eoa.ext.ExtensionFactory;

/**
 * Extension factory of type SCHEMA; besides reading schema documents as a provider reader, it
 * builds the Schema component of a schema document that a deployment does not define.
 */
public abstract class SchemaFactory extends ExtensionFactory implements ProviderReader<SchemaDocument> {

    public final ExtensionFactory.Type getType() {
        return ExtensionFactory.Type.SCHEMA;
    }

    /**
     * Builds the Schema component of the schema document; its name is the name of the document.
     */
    public abstract Schema buildSchema(ComponentDeployment deployment, SchemaDocument schemaDocument)
            throws DeploymentException;

    public static interface Provider extends ExtensionFactory.Provider {
    }
}
