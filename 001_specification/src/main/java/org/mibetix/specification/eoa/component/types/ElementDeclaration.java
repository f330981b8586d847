package org.mibetix.specification.eoa.component.types;

import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;

/**
 * Represents a schema element declaration.
 */
public class ElementDeclaration extends SchemaComponent {
	
	/**
	 * Fixed at construction with no setter, so the payload flag cannot change once the declaration
	 * is built.
	 */
	private boolean isMessagePayload;

	/**
	 * Constructs an instance, and sets the parent for each {@link SchemaFragment} in {@code fragments}.
	 * 
	 * @param name The element declaration name
	 * @param fragments The element declaration fragments
	 * @param isMessagePayload Indicates if the schema component is the payload of a request or response
	 * @throws IllegalArgumentException If {@code name} or {@code fragments} is null
	 */
	public ElementDeclaration(String name, Map<QName, SchemaFragment> fragments, boolean isMessagePayload) {
		// The superclass rejects a null name or fragments map and makes this declaration the
		// parent of each fragment.
		super(name, fragments);
		this.isMessagePayload = isMessagePayload;
	}
	
	public Type getType() {
		return Type.ELEMENT_DECLARATION;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws DeploymentException If any of the fragments fail validation
	 */
	void validate() throws DeploymentException {
		// Adds no checks of its own; SchemaComponent validates each fragment in turn.
		super.validate();
	}
	
	/**
	 * Returns whether or not the schema component is the payload of a request or response.
	 * 
	 * @return whether or not the schema component is the payload of a request or response
	 */
	public boolean isMessagePayload() {
		return this.isMessagePayload;
	}
}
