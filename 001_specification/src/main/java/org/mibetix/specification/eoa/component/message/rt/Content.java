package org.mibetix.specification.eoa.component.message.rt;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

/**
 * Content is itself a DOM Element, so DOM operations apply to it directly, and its owning document
 * is the ContentFactory returned by getFactory().
 */
public interface Content extends Element {

	/**
	 * Returns a StAX reader over this content, as an alternative to walking the DOM tree.
	 */
	public XMLStreamReader getReader ();

	/**
	 * Retrieves the factory that was used to create this content instance.
	 * <p>
	 * 
	 * @return the content factory used to create this content instance
	 */
	public ContentFactory getFactory ();

	/**
	 * Serialize the content of this Message container as XML.
	 * @return a <code>String</code> representing this content.
	 */
	public String toXML ();

	/**
	 * Serialize the content of this Message container using the given
	 * serialization type.
	 * <p>
	 * @param type desired serialization type
	 * 
	 * @return a <code>String</code> representing this content. 
	 */
	public String serializeContent (final ContentSerialization type);

	/**
	 * Serialize the content of this Message container using the given
	 * serialization type and the encoding provided in the <code>encoding</code> parameter.
	 * <p>
	 * @param type desired serialization type
	 * @param encoding desired character encoding
	 * 
	 * @return a <code>String</code> representing this content. 
	 */
	public String serializeContent (final ContentSerialization type, final String encoding);

}
