package org.mibetix.specification.eoa.component.types;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;

/**
 * Represents a mapping between a schema property and a schema fragment.
 */
public final class SchemaFragment extends NestedComponent<Schema, SchemaComponent> 
	implements ComponentReference.SchemaPropertyReference {

	private String propertyNamespace;
	private String propertyName;
	private SchemaProperty property;
	private RootComponent.ComponentName schemaName;
	// Only set when the property is not defined by the local schema
	private Schema schema;
	private FragmentExpression fragmentExpression;
	
	/**
	 * Constructs an instance.
	 * 
	 * @param propertyNamespace The namespace of the property this is a mapping for, must not be null
	 * @param propertyName The name of the property this is a mapping for, must not be null
	 * @param fragmentExpression The fragment expression, must not be null
	 * @throws IllegalArgumentException If any of the method arguments are null 
	 */
	public SchemaFragment(String propertyNamespace, String propertyName, 
			FragmentExpression fragmentExpression) {
		if(propertyNamespace==null)
			throw new IllegalArgumentException("propertyNamespace null");
		this.propertyNamespace = propertyNamespace;
		if(propertyName==null)
			throw new IllegalArgumentException("propertyName null");
		this.propertyName = propertyName;
		if(fragmentExpression==null)
			throw new IllegalArgumentException("fragmentExpression null");
		this.fragmentExpression = fragmentExpression;
		// Starts as a name in the property's namespace and is replaced by the actual schema's name
		// once establishReference resolves the property through the component context.
		this.schemaName = new RootComponent.ComponentName(propertyNamespace, "foo");
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return the schema property this fragment is a mapping for
	 */
	public SchemaProperty getProperty() {
		// Null until establishReference runs. It stays null if the schema that was found has no
		// property with that name.
		return this.property;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return the namespace of the property this is a mapping for
	 */
	public String getSchemaPropertyNamespace() {
		return this.propertyNamespace;
	}
	
	/**
	 * Returns the fragments fragment expression.
	 * 
	 * @return the fragments fragment expression
	 */
	public FragmentExpression getFragmentExpression() {
		return this.fragmentExpression;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return the schema property qualified name
	 */
	public QName getSchemaPropertyQName() {
		// Builds a new QName from the two constructor arguments on each call.
		return new QName(this.propertyNamespace, this.propertyName);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return the name of the property this is a mapping for
	 */
	public String getSchemaPropertyName() {
		return this.propertyName;
	}
	
	public Schema getReferencedComponent() {
		// Stays null when the property was found in the local schema.
		return this.schema;
	}

	public RootComponent.ComponentName getReferencedComponentName() {
		return this.schemaName;
	}
	
	public RootComponent.ComponentType getReferencedComponentType() {
		return RootComponent.ComponentType.SCHEMA;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>When resolving a schema property reference if the namespaces of the local schema and the property 
	 * are equal it is assumed that the local schema defines it before attempting resolution using the
	 * component context.
	 * 
	 * @throws DeploymentException If the schema which defines the property cannot be found
	 */
	void establishReference() throws DeploymentException {
		// Already resolved, so a second call does no lookup.
		if(this.property != null)
			return;
		// Attempt to resolve property using the local schema first
		Schema rootSchema = getRootComponent();
		// The local schema is tried only when its namespace matches exactly. If the property is
		// absent there, resolution falls through to the component context instead of failing.
		if(rootSchema.getName().getNamespaceURI().equals(this.propertyNamespace)) {
			this.property = rootSchema.getProperty(this.propertyName);
		}
		if(this.property != null)
			return;
		// Attempt to resolve property using the component context
		this.schema = getRootComponent().getComponentContext().findReferencedComponent(this);
		// Only a missing schema is an error. A schema without the property leaves property null
		// and throws nothing.
		if(this.schema == null) {
			throw new DeploymentException("ComponentReference '" + getFragmentIdentifier() + 
					"' is invalid. Schema which defines property " + getSchemaPropertyQName() + " is undefined.");
		}
		this.property = this.schema.getProperty(this.propertyName);
		// From here on, getReferencedComponentName returns the real schema's name.
		this.schemaName = schema.getName();
	}

	/**
	 * Returns Schema.class
	 * 
	 * @return Schema.class
	 */
	public Class<Schema> getReferencedComponentClass() {
		return Schema.class;
	}
	
	public final FragmentIdentifier getFragmentIdentifier() {
		if(this.fragmentIdentifier==null) {
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			// Needs the parent set. For example, parent pointer 'ELEMENT_DECLARATION/order',
			// namespace 'urn:p' and name 'total' give
			// 'ELEMENT_DECLARATION/order/xmlns(tns=urn:p)tns:total'.
			pointerPart.append(this.parent.getFragmentIdentifier().getPointerPart());
			pointerPart.append("/");
			pointerPart.append("xmlns(tns=");
			pointerPart.append(this.propertyNamespace);
			pointerPart.append(")");
			pointerPart.append("tns:");
			pointerPart.append(this.propertyName);
			this.fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), 
					FragmentIdentifier.Scheme.EOA, "schemaFragment", 
					pointerPart.toString());
		}
		return this.fragmentIdentifier;
	}

	/**
	 * Sets the parent for this element, which is the schema component this fragment maps for.
	 * 
	 * @param parent The schema component which is the parent of this property fragment.
	 */
	void setParent(SchemaComponent parent) {
		this.parent = parent;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>Currently there is no validation to perform.
	 * 
	 * @throws DeploymentException Never
	 */
	void validate() throws DeploymentException {
		// Do nothing
	}

	/**
	 * Returns a String representation of this property.
	 * 
	 * @return a String representation of this property
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("propertyName: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(new QName(this.propertyNamespace, this.propertyName));
		return sb.toString();
	}
	
	/**
	 * Returns a hashCode for this property.
	 * 
	 * @return a hashCode for this property
	 */
	public final int hashCode() {
         // Hashes only propertyName, matching equals, so fragments with the same name in different
         // namespaces compare equal.
         return hashCode(this.propertyName);
    }
	
	/**
	 * Compares this property against another; two instances of {@code SchemaFragment} are equal
	 * if they have identical property names. 
	 * 
	 * @return true if two instances of {@code SchemaFragment} are equal; otherwise false
	 */
	public final boolean equals(Object obj) {
		if(obj == this)
            return true;
        if(!(obj instanceof SchemaFragment))
            return false;
        if(this.propertyName != ((SchemaFragment)obj).propertyName && 
        			(this.propertyName==null || !this.propertyName.equals(((SchemaFragment)obj).propertyName))) {
            return false;
        }
        return true;
	}
	
	/**
	 * Returns a hash code for {@code object}.
	 * 
	 * @param object The object to compute the hash code for
	 * @return a hash code for {@code object}
	 */
    private int hashCode(Object object) {
        return (object == null) ? 0 : object.hashCode();
    }
}
