package org.mibetix.specification.eoa.component.types;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.types.rt.SchemaDocument;

/**
 * Represents one or more element type definitions.
 */
public final class Schema extends RootComponent implements RootComponent.RuntimeProvidable {

	/**
	 * Two levels: component type, then component name. A type with no entry has no components of
	 * that kind, which lookups treat as empty.
	 */
	private Map<SchemaComponent.Type,Map<String,SchemaComponent>> schemaComponents;
	private Map<String,SchemaProperty> properties;
	private Map<String,Set<SchemaImport>> schemaImports;
	private Set<SchemaInclude> schemaIncludes;

	/**
	 * Constructs an instance, and sets the parent for each of the components, properties, imports, and includes.
	 * 
	 * @param name The component name, must not be null
	 * @param schemaComponents Map of schema components defined by this schema, by type and name, must not be null
	 * @param properties Map of schema properties defined by this schema, must not be null
	 * @param schemaImports Map of the imports of this schema, by namespace, must not be null
	 * @param schemaIncludes Set of the includes of this schema, must not be null
	 * @throws IllegalArgumentException If any argument is null
	 */
	public Schema(RootComponent.ComponentName name, Map<SchemaComponent.Type,Map<String,SchemaComponent>> schemaComponents, 
			Map<String,SchemaProperty> properties, Map<String,Set<SchemaImport>> schemaImports, 
			Set<SchemaInclude> schemaIncludes) {
		if(name==null)
			throw new IllegalArgumentException("name null");
		this.name = name;
		if(schemaComponents==null)
			throw new IllegalArgumentException("schemaComponents null");
		// Only the outer maps and sets are wrapped read-only; inner maps and sets stay as mutable
		// as the caller made them.
		this.schemaComponents = Collections.<SchemaComponent.Type,Map<String,SchemaComponent>>unmodifiableMap(schemaComponents);
		if(properties==null)
			throw new IllegalArgumentException("properties null");
		this.properties = Collections.<String,SchemaProperty>unmodifiableMap(properties);
		if(schemaImports==null)
			throw new IllegalArgumentException("schemaImports null");
		this.schemaImports = Collections.<String,Set<SchemaImport>>unmodifiableMap(schemaImports);
		if(schemaIncludes==null)
			throw new IllegalArgumentException("schemaIncludes null");
		this.schemaIncludes = Collections.<SchemaInclude>unmodifiableSet(schemaIncludes);
		// The schema's identifier is fixed here, while nested components build theirs later
		// because they need a parent. The parent loops below run last, after the name and every
		// collection are stored, because SchemaComponent.setParent qualifies each component with
		// this schema's namespace.
		this.fragmentIdentifier = new FragmentIdentifier(name.getNamespaceURI(), FragmentIdentifier.Scheme.EOA, 
				"schema", name.getLocalPart());
		// Set the parent for each of the components
		for(SchemaComponent schemaComponent : getSchemaComponents())
			schemaComponent.setParent(this);
		// Set the parent for each of the properties
		for(SchemaProperty property : getProperties())
			property.setParent(this);
		// Set the parent for each of the imports
		for(Set<SchemaImport> set : this.schemaImports.values())
			for(SchemaImport schemaImport : set)
				schemaImport.setParent(this);
		// Set the parent for each of the includes
		for(SchemaInclude schemaInclude : this.schemaIncludes)
			schemaInclude.setParent(this);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws IllegalStateException If the schema definition has not yet been deployed
	 */
	public SchemaDocument getRuntimeProvider() {
		// Throws both when no provider was attached and when one is attached but not yet deployed.
		if(this.runtimeProvider==null || !this.runtimeProvider.isDeployed())
			throw new IllegalStateException("Provider definition not yet deployed.");
		return (SchemaDocument)this.runtimeProvider;
	}
	
	/**
	 * Returns the schema component of a given type with a given name.
	 * 
	 * @param componentType The schema component type
	 * @param name The schema component name
	 * @return the schema component of a given type with a given name; null if schema component does not exist
	 */
	public SchemaComponent getSchemaComponent(SchemaComponent.Type componentType, String name) {
		// Returns null for an unknown type as well as for an unknown name within a known type.
		Map<String,SchemaComponent> componentMap = this.schemaComponents.get(componentType);
		if(componentMap==null)
			return null;
		return componentMap.get(name);
	}
	
	/**
	 * Returns the set of schema components.
	 * 
	 * @return the set of schema components
	 */
	public Set<SchemaComponent> getSchemaComponents() {
		// Builds a new set on every call, so changing it does not affect this schema. Only the two
		// Type values are gathered, and components that compare equal appear once.
		Set<SchemaComponent> temp = new HashSet<SchemaComponent>();
		if(this.schemaComponents.get(SchemaComponent.Type.ELEMENT_DECLARATION)!=null)
			temp.addAll(this.schemaComponents.get(SchemaComponent.Type.ELEMENT_DECLARATION).values());
		if(this.schemaComponents.get(SchemaComponent.Type.TYPE_DEFINITION)!=null)
			temp.addAll(this.schemaComponents.get(SchemaComponent.Type.TYPE_DEFINITION).values());
		return temp;
	}
	
	/**
	 * Returns the schema property with a given name.
	 * 
	 * @param name The name of the property to retrieve
	 * @return the schema property with the given name
	 */
	public SchemaProperty getProperty(String name) {
		// Returns null when no property has that name.
		return this.properties.get(name);
	}
	
	/**
	 * Returns the collection of schema properties.
	 * 
	 * @return the collection of schema properties
	 */
	public Collection<SchemaProperty> getProperties() {
		// A live read-only view of the map values, not a copy.
		return this.properties.values();
	}
	
	/**
	 * Returns the set of schema imports, by namespace.
	 * 
	 * @param namespace The namespace the imports are keyed by
	 * @return the set of schema imports; an empty set if there are none
	 */
	public Set<SchemaImport> getSchemaImports(String namespace) {
		// An unknown namespace yields an immutable empty set rather than null.
		Set<SchemaImport> set = this.schemaImports.get(namespace);
		if(set==null)
			return Collections.emptySet();
		return set;
	}
	
	/**
	 * Returns the set of schema includes.
	 * 
	 * @return the set of schema includes
	 */
	public Set<SchemaInclude> getSchemaIncludes() {
		return this.schemaIncludes;
	}
	
	public ComponentType getComponentType() {
		return ComponentType.SCHEMA;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>This operation establishes references for all {@link SchemaImport}s, {@link SchemaInclude}s,
	 * {@link SchemaFragment}s, and {@link SchemaProperty}s.
	 * 
	 * @throws DeploymentException If any of the references cannot be established
	 * @see #validate()
	 */
	protected synchronized void establishReferences() throws DeploymentException {
		// Resolve all of the imports
		for(Set<SchemaImport> set : this.schemaImports.values())
			for(SchemaImport schemaImport : set)
				schemaImport.establishReference();
		// Resolve all of the includes
		for(SchemaInclude schemaInclude : getSchemaIncludes())
			schemaInclude.establishReference();
		// Resolve all of the fragments of the element declarations/type definitions
		for(SchemaComponent schemaComponent : getSchemaComponents()) {
			// Each fragment skips its lookup once its property has been found, so calling this
			// again repeats only the unresolved lookups. The method is synchronized, so two
			// callers cannot resolve the same fragments at once.
			Iterator<SchemaFragment> itr = schemaComponent.getFragments().iterator();
			while(itr.hasNext()) {
				SchemaFragment fragment = itr.next();
				fragment.establishReference();
			}
		}
		// Resolve all of the properties
		for(SchemaProperty property : getProperties())
			property.establishReference();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>This operation validates all {@link SchemaImport}s, {@link SchemaInclude}s, {@link SchemaFragment}s
	 * and {@link SchemaProperty}s. 
	 * 
	 * @throws DeploymentException If any of the validation conditions are not satisfied.
	 * @see #establishReferences()
	 */
	protected final void validate() throws DeploymentException {
		// All of the imports/includes are valid if they were resolved
		for(Set<SchemaImport> set : this.schemaImports.values())
			for(SchemaImport schemaImport : set)
				schemaImport.validate();
		// The import, include and fragment checks are currently empty, so a failure in this pass
		// can only come from a property's validate.
		for(SchemaInclude schemaInclude : getSchemaIncludes())
			schemaInclude.validate();
		// Validate all of the fragments of the schema components
		for(SchemaComponent schemaComponent : getSchemaComponents()) {
			Iterator<SchemaFragment> itr = schemaComponent.getFragments().iterator();
			while(itr.hasNext()) {
				SchemaFragment fragment = itr.next();
				fragment.validate();
			}
		}
		// Validate all of the properties
		for(SchemaProperty property : getProperties())
			property.validate();
	}
	
	/**
	 * Returns a String representation of this schema.
	 * 
	 * @return a String representation of this schema
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name: ");
		sb.append(this.name);
		// Sections are split by the platform line separator, so the text differs between hosts.
		sb.append(System.getProperty("line.separator"));
		sb.append("schemaImports:");
		sb.append(System.getProperty("line.separator"));
		sb.append(this.schemaImports);
		sb.append(System.getProperty("line.separator"));
		sb.append("schemaIncludes:");
		sb.append(System.getProperty("line.separator"));
		sb.append(this.schemaIncludes);
		sb.append(System.getProperty("line.separator"));
		sb.append("schemaComponents:");
		sb.append(System.getProperty("line.separator"));
		sb.append(this.schemaComponents);
		sb.append(System.getProperty("line.separator"));
		sb.append("properties:");
		sb.append(System.getProperty("line.separator"));
		sb.append(this.properties);
		return sb.toString();
	}
	
	/**
	 * Returns a hashCode for this schema.
	 * 
	 * @return a hashCode for this schema
	 */
	public int hashCode() {
         // Sums the same five values that equals compares, so equal schemas hash alike. The
         // constructor rejects nulls, so the helper's null case never applies here.
         return hashCode(this.name) +
        	 hashCode(this.schemaImports) +
        	 hashCode(this.schemaIncludes) +
        	 hashCode(this.schemaComponents) +
        	 hashCode(this.properties);
    }
	
	/**
	 * Compares this schema against another; two instances of {@code Schema} are equal
	 * if their names, imports, includes, components and properties are equal. 
	 * 
	 * @return true if two instances of {@code Schema} are equal; otherwise false
	 */
	public boolean equals(Object obj) {
		if(obj == this)
            return true;
        if(!(obj instanceof Schema))
            return false;
        // The stored fields are unmodifiable wrappers, whose equals delegates to the wrapped map
        // or set, so contents, not identity, decide equality.
        if((this.name != ((Schema)obj).name && (this.name==null || !this.name.equals(((Schema)obj).name))) ||
        		(this.schemaIncludes != ((Schema)obj).schemaIncludes && 
        				(this.schemaIncludes==null || !this.schemaIncludes.equals(((Schema)obj).schemaIncludes))) ||
        		(this.schemaImports != ((Schema)obj).schemaImports && 
        				(this.schemaImports==null || !this.schemaImports.equals(((Schema)obj).schemaImports))) ||
        		(this.schemaComponents != ((Schema)obj).schemaComponents && 
        				(this.schemaComponents==null || !this.schemaComponents.equals(((Schema)obj).schemaComponents))) ||
        		(this.properties != ((Schema)obj).properties && 
        				(this.properties==null || !this.properties.equals(((Schema)obj).properties)))) {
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
