package org.mibetix.specification.eoa.component.types;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;

/**
 * Represents an xsd:include.
 */
public final class SchemaInclude extends SchemaReference {

	/**
	 * Constructs an instance.
	 * 
	 * @param schemaName The name of the schema being included, must not be null
	 * @param location The identifier (location) of the schema being included, must not be null. This can be simply
	 * 		specified as the file portion of the absolute path
	 * @throws IllegalArgumentException If any argument is null
	 */
	public SchemaInclude(RootComponent.ComponentName schemaName, String location) {
		super(schemaName, location);
	}
	
	public FragmentIdentifier getFragmentIdentifier() {
		// Built once. It needs the root schema, so the parent must already be set.
		if(this.fragmentIdentifier==null) {
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			// Unlike SchemaImport, the local part is appended even when empty, so an unnamed
			// schema yields a pointer part that starts with '/'. For example, schema 'main' and
			// location 'c.xsd' give 'main/c.xsd'.
			pointerPart.append(rootName.getLocalPart());
			pointerPart.append("/");
			pointerPart.append(this.location);
			this.fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), 
					FragmentIdentifier.Scheme.EOA, "schemaInclude", 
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
	 * Returns a String representation of this instance.
	 * 
	 * @return a String representation of this instance
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("location: ");
		sb.append(this.location);
		return sb.toString();
	}
	
	/**
	 * Returns a hashCode for this include.
	 * 
	 * @return a hashCode for this include
	 */
	public int hashCode() {
		// The location alone decides identity, matching equals. Within a hash-based set, includes
		// with the same location count as one.
		return hashCode(this.location);
	}
	
	/**
	 * Compares this include against another; two instances of {@code SchemaInclude} are equal if 
	 * their identifiers (locations) are equal. 
	 * 
	 * @return true if two instances of {@code SchemaInclude} are equal.
	 */
	public boolean equals(Object obj) {
		if(obj == this)
            return true;
        if(!(obj instanceof SchemaInclude))
            return false;
        if(this.location != ((SchemaInclude)obj).location && 
        			(this.location==null || !this.location.equals(((SchemaInclude)obj).location))) {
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
