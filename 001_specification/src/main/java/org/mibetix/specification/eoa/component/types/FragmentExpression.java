package org.mibetix.specification.eoa.component.types;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.types.rt.ExpressionRT;

/**
 * Represents a query language expression that can be applied the {@code SchemaComponent} root element of its parent
 * {@code SchemaFragment} to locate sub-elements.
 */
public final class FragmentExpression extends NestedComponent<Schema, SchemaFragment> {

	private String query;
	private Map<String,String> namespaces;
	private ExpressionRT runtimeExpression;
	
	/**
	 * Constructs an instance.
	 * 
	 * @param query The query, must not be null
	 * @param namespaces The namespace bindings (empty map if no namespaces are to be used with query), must not be null
	 * @param runtimeExpression The runtime expression resolver, must not be null
	 * @throws IllegalArgumentException If any argument is null
	 */
	public FragmentExpression(String query, Map<String,String> namespaces, ExpressionRT runtimeExpression) {
		if(query==null)
			throw new IllegalArgumentException("query null");
		this.query = query;
		if(namespaces==null)
			throw new IllegalArgumentException("namespaces null");
		// Callers get a read-only view, not a copy, so later changes to the caller's map still
		// show through.
		this.namespaces = Collections.<String,String>unmodifiableMap(namespaces);
		if(runtimeExpression==null)
			throw new IllegalArgumentException("runtimeExpression null");
		this.runtimeExpression = runtimeExpression;
	}
	
	/**
	 * Returns the fragment expression query.
	 *  
	 * @return the fragment expression query
	 */
	public String getQuery() {
		return this.query;
	}
	
	/**
	 * Returns the fragment expression namespace bindings.
	 * 
	 * @return the fragment expression namespace bindings
	 */
	public Map<String,String> getNamespaces() {
		return this.namespaces;
	}
	
	/**
	 * Returns the runtime expression resolver.
	 * 
	 * @return the runtime expression resolver
	 */
	public ExpressionRT getRuntimeExpression() {
		return this.runtimeExpression;
	}
	
	/**
	 * Built once and cached. The pointer part is copied whole from the parent fragment's
	 * identifier, so setParent must run first or this.parent is null. Only the name
	 * 'fragmentExpression' tells it apart from the parent's identifier.
	 */
	public final FragmentIdentifier getFragmentIdentifier() {
		if(this.fragmentIdentifier==null) {
			QName rootName = getRootComponent().getName();
			StringBuffer pointerPart = new StringBuffer();
			pointerPart.append(this.parent.getFragmentIdentifier().getPointerPart());
			this.fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), 
						FragmentIdentifier.Scheme.EOA, "fragmentExpression", 
						pointerPart.toString());
		}
		return this.fragmentIdentifier;
	}

	/**
	 * Must be called before getFragmentIdentifier, which reads the parent's pointer part.
	 */
	void setParent(SchemaFragment parent) {
		this.parent = parent;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>Currently there is no definition that can be validated.
	 * 
	 * @throws DeploymentException Never
	 */
	void validate() throws DeploymentException {
		// Do nothing
	}
}
