/*
 * SchemaProperty ties a property name to one schema component, given by namespace, component type
 * and local name, and resolves that component once schemas are deployed. The constructor rejects
 * null arguments and sets a provisional schema name. setParent then derives the property's QName
 * from the parent Schema. establishReference first looks in the parent schema when the namespaces
 * match; otherwise it asks the component context for another Schema, takes the component from it
 * and replaces the provisional name. Equality and hashing use only the property name, component
 * name and component type.
 */
package org.mibetix.specification.eoa.component.types;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;

public final class SchemaProperty extends NestedComponent<Schema, Schema> implements
		ComponentReference.SchemaComponentReference {

	private String propertyName;
	/**
	 * Stays null until setParent runs, so getQName returns null before the property is attached to
	 * a Schema.
	 */
	private QName propertyQName;

	private String schemaComponentNamespace;
	private SchemaComponent.Type schemaComponentType;
	private String schemaComponentName;

	/**
	 * Starts as a name made of the component namespace and a fixed local part. establishReference
	 * replaces it only when the component is found through another Schema; when the parent schema
	 * supplies the component, it keeps its provisional value.
	 */
	private RootComponent.ComponentName schemaName;
	/**
	 * Set only when the component comes from another Schema, so getReferencedComponent returns
	 * null when the parent schema holds the component.
	 */
	private Schema schema;
	private SchemaComponent schemaComponent;

	public SchemaProperty(
			String propertyName,
			String schemaComponentNamespace,
			SchemaComponent.Type schemaComponentType,
			String schemaComponentName) {

		// The four arguments are checked in declaration order, and the first null one raises
		// IllegalArgumentException before the provisional schema name is built.
		if (propertyName == null) {
			throw new IllegalArgumentException("name null");
		}
		this.propertyName = propertyName;

		if (schemaComponentNamespace == null) {
			throw new IllegalArgumentException("schemaComponentNamespace null");
		}
		this.schemaComponentNamespace = schemaComponentNamespace;

		if (schemaComponentType == null) {
			throw new IllegalArgumentException("schemaComponentType null");
		}
		this.schemaComponentType = schemaComponentType;

		if (schemaComponentName == null) {
			throw new IllegalArgumentException("schemaComponentName null");
		}
		this.schemaComponentName = schemaComponentName;
		// provisional schema name, replaced once the reference is established
		schemaName = new RootComponent.ComponentName(schemaComponentNamespace, "foo");
	}

	public String getName() {
		return propertyName;
	}

	public QName getQName() {
		return propertyQName;
	}

	public String getSchemaComponentNamespace() {
		return schemaComponentNamespace;
	}

	/**
	 * Builds a new QName on every call, e.g. namespace "urn:a" and name "Order" give {urn:a}Order.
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

	/* see ComponentReference.SchemaComponentReference */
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
	 * After the Schemas have been deployed, attempt to establish the
	 * NestedComponentReference's reference to the ROOT ComponentReference.
	 */
	void establishReference()
			throws DeploymentException {

		// A component found by an earlier call ends the method at once, so repeated calls are
		// cheap and skip the context lookup.
		if (schemaComponent != null) {
			return;
		}

		Schema rootSchema = getRootComponent();
		// The local lookup happens only when the parent schema's namespace URI equals the
		// component namespace; otherwise the component must live in another Schema.
		if (rootSchema.getName().getNamespaceURI().equals(schemaComponentNamespace)) {
			schemaComponent = rootSchema.getSchemaComponent(schemaComponentType, schemaComponentName);
		}

		if (schemaComponent != null) {
			return;
		}

		// This object is handed over as the reference, so the context sees type SCHEMA and
		// getReferencedComponentName, which here is still the provisional name carrying the
		// component namespace.
		schema = rootSchema.getComponentContext().findReferencedComponent(this);

		if (schema == null) {

			throw new DeploymentException("ComponentReference '" + getFragmentIdentifier() + "' is invalid. Schema " +
					"which defines schema component " + new QName(schemaComponentNamespace, schemaComponentName) +
					" typed as a " + schemaComponentType + ", is undefined.");
		}

		schemaComponent = schema.getSchemaComponent(schemaComponentType, schemaComponentName);

		// must overwrite eagerly set schemaName value
		schemaName = schema.getName();
	}

	/**
	 * Returns fragmentIdentifier for a SchemaProperty.
	 */
	public final FragmentIdentifier getFragmentIdentifier() {

		// Built once and cached in the inherited field; it needs the parent to be set, because it
		// reads the root schema's namespace. E.g. property "price" under a root in "urn:a" yields
		// namespace urn:a, scheme EOA, kind "schemaProperty" and pointer "price".
		if (fragmentIdentifier == null) {

			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(propertyName);
			fragmentIdentifier =
					new FragmentIdentifier(rootName.getNamespaceURI(),
							FragmentIdentifier.Scheme.EOA,
							"schemaProperty",
							pointerPart.toString());
		}
		return fragmentIdentifier;
	}

	/**
	 * Must run before getQName, getFragmentIdentifier or establishReference is used, since each of
	 * these depends on the parent.
	 */
	void setParent(Schema parent) {
		this.parent = parent;
		// set here once we have parent available
		propertyQName = new QName(parent.getName().getNamespaceURI(), propertyName);
	}

	void validate()
			throws DeploymentException {
	}

	@Override
	public String toString() {
		// Each label and value goes on its own line, using the platform line separator.
		StringBuffer sb = new StringBuffer();
		sb.append("name: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(propertyName);
		sb.append(System.getProperty("line.separator"));
		sb.append("schemaComponentName:");
		sb.append(System.getProperty("line.separator"));
		sb.append(schemaComponentName);
		sb.append(System.getProperty("line.separator"));
		sb.append("schemaComponentType:");
		sb.append(System.getProperty("line.separator"));
		sb.append(this.schemaComponentType);
		return sb.toString();
	}

	/**
	 * SchemaProperty uniqueness defined by name, schema component name and
	 * schema component type.
	 */
	@Override
	public final int hashCode() {
		// Sums the hashes of the same three fields that equals compares, so equal objects hash
		// alike; the namespace takes no part in either.
		return hashCode(propertyName) + hashCode(schemaComponentName) + hashCode(schemaComponentType);
	}

	@Override
	public final boolean equals(Object obj) {

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof SchemaProperty))
			return false;

		// For each field, identical references or equals() count as a match, and a null on only
		// one side is a mismatch.
		if ((propertyName != ((SchemaProperty) obj).propertyName && (propertyName == null || !propertyName
				.equals(((SchemaProperty) obj).propertyName)))
				||
				(schemaComponentName != ((SchemaProperty) obj).schemaComponentName && (schemaComponentName == null || !schemaComponentName
						.equals(((SchemaProperty) obj).schemaComponentName)))
				||
				(schemaComponentType != ((SchemaProperty) obj).schemaComponentType && (schemaComponentType == null || !schemaComponentType
						.equals(((SchemaProperty) obj).schemaComponentType)))
				) {
			return false;
		}
		return true;
	}

	private int hashCode(Object object) {
		// Maps null to 0, so a missing field adds nothing to the sum.
		return (object == null) ? 0 : object.hashCode();
	}
}
