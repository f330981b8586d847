package org.mibetix.specification.eoa.component.types;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;

/**
 * Represents an xsd:import that is used to pull definitions from another schema into the local.
 */
public final class SchemaImport extends SchemaReference {

	/**
	 * Kept apart from the schema name given to the superclass; location and namespace together
	 * decide equality.
	 */
	private String namespace;
	
	/**
	 * Constructs an instance.
	 * 
	 * @param schemaName The name of the schema being imported, must not be null
	 * @param location The identifier (location) of the location of the schema being imported, must not be null. This
	 *		can be simply specified as the path portion of the URI identifying the schema being imported
	 * @param namespace The namespace of the schema being imported, must not be null
	 * @throws IllegalArgumentException If any argument is null
	 */
	public SchemaImport(RootComponent.ComponentName schemaName, String location, String namespace) {
		super(schemaName, location);
		if(namespace==null)
			throw new IllegalArgumentException("namespace null");
		this.namespace = namespace;
	}
	
	/**
	 * Returns the namespace of the imported schemas target namespace.
	 * 
	 * @return the namespace of the imported schema
	 */
	public String getNamespace() {
		return this.namespace;
	}
	
	public FragmentIdentifier getFragmentIdentifier() {
		if(this.fragmentIdentifier==null) {
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			// A schema with an empty local name gets no leading segment. For example, schema
			// 'main', namespace 'urn:b' and location 'b.xsd' give 'main/xmlns(urn:b)/b.xsd', and
			// with an empty name 'xmlns(urn:b)/b.xsd'.
			if(!rootName.getLocalPart().equals("")) {
				pointerPart.append(rootName.getLocalPart());
				pointerPart.append("/");
			}
			pointerPart.append("xmlns(");
			pointerPart.append(this.namespace);
			pointerPart.append(")");
			pointerPart.append("/");
			pointerPart.append(this.location);
			this.fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), 
					FragmentIdentifier.Scheme.EOA, "schemaImport", 
					pointerPart.toString());
		}
		return this.fragmentIdentifier;
	}
	/**
	 * {@inheritDoc}
	 * 
	 * <p>Currently there is no validation to perform.
	 * 
	 * @throws DeploymentException Never
	 */
	void validate() throws DeploymentException {
		// Always valid if resolved
	}
	
	/**
	 * Returns a String representation of this import.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("location: ");
		sb.append(this.location);
		sb.append(System.getProperty("line.separator"));
		sb.append("namespace: ");
		sb.append(this.namespace);
		return sb.toString();
	}
	
	/**
	 * Returns a hashCode for this import.
	 * 
	 * @return a hashCode for this import
	 */
	public int hashCode() {
		// Uses location and namespace only, matching equals. The schema name is ignored, so
		// imports that differ only in name are equal.
		return hashCode(this.location) + hashCode(this.namespace);
	}
	
	/**
	 * Compares this import against another; two instances of {@code SchemaImport} are equal if 
	 * their schema locations and namespaces are equal. 
	 * 
	 * @return true if two instances of {@code SchemaImport} are equal.
	 */
	public boolean equals(Object obj) {
		if(obj == this)
            return true;
        if(!(obj instanceof SchemaImport))
            return false;
        // Unequal as soon as either the location or the namespace differs.
        if((this.location != ((SchemaImport)obj).location && 
        			(this.location==null || !this.location.equals(((SchemaImport)obj).location)) ||
				(this.namespace != ((SchemaImport)obj).namespace && 
						(this.namespace==null || !this.namespace.equals(((SchemaImport)obj).namespace))))) {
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
