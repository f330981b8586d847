package org.mibetix.specification.eoa.component.types;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;

/**
 * Represents an 'element declaration', or a 'type definition', as defined by the W3C XML Schema 
 * specification (http://www.w3.org/TR/xmlschema-1/).
 */
public abstract class SchemaComponent extends NestedComponent<Schema, Schema> {

	/**
	 * Schema.getSchemaComponents gathers exactly these two kinds, so a new constant would be left
	 * out of it.
	 */
	public enum Type {
		ELEMENT_DECLARATION, TYPE_DEFINITION;
	}

	protected String name;
	/**
	 * Null until setParent runs, because the namespace comes from the parent schema.
	 */
	protected QName qName;
	// Keyed by the qualified name of the schema property each fragment maps
	protected Map<QName,SchemaFragment> fragments;
	
	/**
	 * Constructs an instance, and sets the parent for each element in {@code fragments}.
	 * 
	 * @param name The component name, must not be null
	 * @param fragments The component fragments, must not be null
	 * @throws IllegalArgumentException If any argument is null
	 */
	public SchemaComponent(String name, Map<QName,SchemaFragment> fragments) {
		if(name==null)
			throw new IllegalArgumentException("name null");
		this.name = name;
		if(fragments==null)
			throw new IllegalArgumentException("fragments null");
		// Parents are set on the caller's map values; the stored field is a read-only view over
		// that same map.
		this.fragments = Collections.<QName,SchemaFragment>unmodifiableMap(fragments);
		for(SchemaFragment fragment : fragments.values())
			fragment.setParent(this);
	}
	
	/**
	 * Returns the component name.
	 * 
	 * @return the component name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the qualified name of the component, which is qualified using the namespace of the schema
	 * it is defined in.
	 *  
	 * @return the qualified name of the component
	 */
	public QName getQName() {
		return this.qName;
	}
	
	public abstract Type getType();
	
	/**
	 * Returns the component's fragment for the given schema property name.
	 * 
	 * @param propertyName The name of the schema property whose fragment is to be returned
	 * @return the component's fragment for the given schema property name
	 */
	public SchemaFragment getFragment(QName propertyName) {
		// Keyed by the property QName; returns null when no fragment maps that property.
		return this.fragments.get(propertyName);
	}
	
	/**
	 * Returns the collection of fragments for this component.
	 * 
	 * @return the collection of fragments for this component
	 */
	public Collection<SchemaFragment> getFragments() {
		return this.fragments.values();
	}
	
	public FragmentIdentifier getFragmentIdentifier() {
		// Cached after the first call. It needs the root schema, so the parent must already be
		// set.
		if(this.fragmentIdentifier==null) {
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			// The enum prints its constant name. For example, an element declaration named 'order'
			// gets the pointer part 'ELEMENT_DECLARATION/order'.
			pointerPart.append(getType());
			pointerPart.append("/");
			pointerPart.append(this.name);
			this.fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), 
					FragmentIdentifier.Scheme.EOA, "schemaComponent", 
					pointerPart.toString());
		}
		return this.fragmentIdentifier;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>This operation validates all {@code SchemaFragment}s defined by this component.
	 * 
	 * @throws DeploymentException If any of the {@code SchemaFragment}s fail validation.
	 */
	void validate() throws DeploymentException {
		for(SchemaFragment fragment : this.fragments.values())
			fragment.validate();
	}
	
	/**
	 * Sets the schema that is a parent of this component, and qualifies the component name with the schema's
	 * namespace.
	 * 
	 * @param parent The schema containing this component
	 */
	void setParent(Schema parent) {
		this.parent = parent;
		// For example, namespace 'urn:a' and name 'order' give {urn:a}order.
		this.qName = new QName(parent.getName().getNamespaceURI(), this.name);
	}
	
	/**
	 * Returns a String representation of this component.
	 * 
	 * @return a String representation of this component
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(this.name);
		sb.append(System.getProperty("line.separator"));
		sb.append("type:");
		sb.append(getType());
		sb.append(System.getProperty("line.separator"));
		sb.append("fragments:");
		sb.append(this.fragments);
		return sb.toString();
	}
	
	/**
	 * Returns a hashCode for this component.
	 * 
	 * @return a hashCode for this component
	 */
	public int hashCode() {
		// Uses the same three values as equals; qName and parent are left out of both.
		return hashCode(this.name) +
			hashCode(getType()) +
			hashCode(this.fragments);
    }
	
	/**
	 * Compares this component against another; two instances of {@code SchemaComponent} are equal
	 * if their names and types are equal, and all of their fragments are equal. 
	 * 
	 * @return true if two instances of {@code SchemaComponent} are equal; otherwise false
	 */
	public boolean equals(Object obj) {
		if(obj == this)
            return true;
        if(!(obj instanceof SchemaComponent))
            return false;
        // Type takes part in equality, so an element declaration and a type definition with the
        // same name and fragments are unequal.
        if((this.name != ((SchemaComponent)obj).name && 
        			(this.name==null || !this.name.equals(((SchemaComponent)obj).name))) ||
        		(this.getType() != ((SchemaComponent)obj).getType() && 
        			(this.getType()==null || !this.getType().equals(((SchemaComponent)obj).getType()))) ||
        		(this.fragments != ((SchemaComponent)obj).fragments && 
        			(this.fragments==null || !this.fragments.equals(((SchemaComponent)obj).fragments)))) {
            return false;
        }
        return true;
	}
	
	/**
	 * Returns a hash code for {@code object}.
	 * 
	 * @return a hash code for {@code object}
	 */
    private int hashCode(Object object) {
        return (object == null) ? 0 : object.hashCode();
    }
}
