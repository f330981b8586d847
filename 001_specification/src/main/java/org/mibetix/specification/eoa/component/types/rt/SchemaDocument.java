package org.mibetix.specification.eoa.component.types.rt;

import java.util.Map;

import org.mibetix.specification.eoa.component.intrface.InterfaceMessageReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.component.types.Schema;
import org.mibetix.specification.eoa.ext.RootExtension;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A Schema is ran-time reification of Schema OIP defined as static w3c Document.
 * 
 * Adds convienience Schema API.
 * 
 */
public interface SchemaDocument
		extends
			RootExtension,
			RootComponentRT.SingletonRT<Schema>,
			Document {

	/**
	 * Return the targetNamespace associated with the Schema.
	 * 
	 * @return The targetNamespace
	 */
	public String getTargetNamespace();

	/**
	 * Validate an element against the Schema.
	 * 
	 * @param element JAXP element to validate.
	 * @throws SchemaException if Schema validation could not be completed due to error.
	 * @throws SchemaValidationException if the Schema could be found but did not validate.
	 */
	public void validate(Element element)
			throws SchemaException, SchemaValidationException;

	/**
	 * Validate an element against the Schema.
	 * 
	 * @param element JAXP element to validate.
	 * @throws SchemaException if Schema validation could not be completed due to error.
	 */
	public void validate(Element element, ContentHandler contentHandler, LexicalHandler lexicalHandler, ErrorHandler errorHandler)
			throws SchemaException;

	/**
	 * Clone backing DOM documnet.
	 * @param name The name to assign to the ROOT node of the cloned document.
	 * @return New document prefixed with user supplied root element.
	 * @throws SchemaException If document could not be cloned.
	 */
	public Document clone(String name)
			throws SchemaException;

	/**
	 * Introspect Schema to derive the styles used inside the provided
	 * InterfaceMessageReference.
	 * 
	 * @param imr InterfaceMessageReference to inspect.
	 * @return Styles used.
	 * @throws SchemaException if Schema could not be introspected.
	 */
	public Map<String, InterfaceOperation.Style> modelStyles(InterfaceMessageReference imr)
			throws SchemaException;

	/**
	 * Service Provider interface implemented by a targetNamespace Schema
	 * RootComponent.Factory.
	 */
	interface Provider extends RootExtension.Provider {
	}
}
