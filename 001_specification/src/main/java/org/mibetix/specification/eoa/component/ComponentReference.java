/*
 * Points from one component to another by the target's type, name and expected class. The two
 * schema variants instead name a property, or a named component of a given kind, inside a schema.
 * ComponentManager resolves these by searching the schemas of every deployment.
 */
package org.mibetix.specification.eoa.component;

import org.mibetix.specification.eoa.component.RootComponent.ComponentName;
import org.mibetix.specification.eoa.component.RootComponent.ComponentType;
import org.mibetix.specification.eoa.component.types.Schema;
import org.mibetix.specification.eoa.component.types.SchemaComponent;

public interface ComponentReference<R extends RootComponent>
{
	FragmentIdentifier getFragmentIdentifier();
	
	ComponentName getReferencedComponentName();
	
	ComponentType getReferencedComponentType();
	
	Class<R> getReferencedComponentClass();
	
	R getReferencedComponent();
	
	interface SchemaPropertyReference extends ComponentReference<Schema>
	{
		String getSchemaPropertyName();
	}
	
	interface SchemaComponentReference extends ComponentReference<Schema>
	{
		String getSchemaComponentName();
		
		SchemaComponent.Type getSchemaComponentType();
	}
}
