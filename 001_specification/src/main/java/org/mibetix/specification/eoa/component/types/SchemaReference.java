package org.mibetix.specification.eoa.component.types;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;

/**
 * Represents the Schema identifier and the schemaLocation where the
 * Schema is defined.
 * 
 * Implements abstract shared logic for concrete ComponentReferences which
 * reference Schemas.
 * 
 */
public abstract class SchemaReference
		extends NestedComponent<Schema, Schema> implements ComponentReference<Schema> {

	/**
	 * Kept exactly as the caller supplied it; establishReference never overwrites it.
	 */
	protected RootComponent.ComponentName schemaName;
	protected Schema schema;

	protected String location;

	/**
	 * 
	 * @param schemaName Template for Schema's name.
	 * @param location Location to where Schema can be resolved relative to Schema container.
	 * 
	 */
	public SchemaReference(RootComponent.ComponentName schemaName, String location) {

		if (schemaName == null) {
			throw new IllegalArgumentException("schemaName null");
		}
		this.schemaName = schemaName;

		if (location == null) {
			throw new IllegalArgumentException("location null");
		}
		this.location = location;
	}

	public RootComponent.ComponentName getReferencedComponentName() {
		return schemaName;
	}

	public RootComponent.ComponentType getReferencedComponentType() {
		return RootComponent.ComponentType.SCHEMA;
	}

	public Class<Schema> getReferencedComponentClass() {
		return Schema.class;
	}

	/**
	 * Returns a URL which identifies location of the Schema relative to
	 * Schema container.
	 * @return schema location URL.
	 */
	public String getSchemaLocation() {
		return location;
	}

	/* see ComponentReference */
	public Schema getReferencedComponent() {
		return schema;
	}

	/**
	 * After the Deployments have been deployed, attempt to establish the
	 * RootComponent's reference to it's ComponentReferent.
	 */
	final void establishReference()
			throws DeploymentException {

		// Once resolved, further calls return immediately.
		if (schema != null) {
			return;
		}

		// setParent must run before resolution.
		if (parent == null) {
			throw new IllegalStateException("parent null");
		}

		Schema mySchema = getRootComponent();
		// A schema may not reference itself by name. This is rejected before any context lookup.
		if (mySchema.getName().equals(schemaName)) {
			throw new DeploymentException("Illegal reference. ComponentReference " + getFragmentIdentifier() + " references parent " +
					"Schema.");
		}

		// A null result becomes a DeploymentException, so a normal return always leaves schema
		// non-null.
		schema = getRootComponent().getComponentContext().findReferencedComponent(this);

		if (schema == null) {

			throw new DeploymentException("ComponentReference '" + getFragmentIdentifier() + "' is invalid. " +
					"Referenced Schema '" + schemaName + "' is undefined.");
		}
	}

	void setParent(Schema parent) {
		this.parent = parent;
	}
}
