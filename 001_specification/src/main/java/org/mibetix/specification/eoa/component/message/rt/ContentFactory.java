package org.mibetix.specification.eoa.component.message.rt;

import java.io.IOException;
import java.io.InputStream;

import org.mibetix.specification.eoa.ext.feature.ws.appdata.ApplicationData;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A ContentFactory is a DOM Document, so every Content it creates or parses is owned by it.
 * Content owned by another factory is brought in through importContent, which returns the adopted
 * element; under DOM rules a node from another document cannot simply be appended here. The
 * parseContent overloads without a type or encoding argument leave those choices to the
 * implementation.
 */
public interface ContentFactory extends Document {

	/**
	 * Import a <code>Content</code> instance into this factory.
	 * <p>
	 * @param content content to be imported
	 * 
	 * @return the content <code>Element</code> adopted by this ContentFactory
	 */
	public Content importContent (final Content content);

	/**
	 * Creates a new, empty content element. Unlike DOM createElementNS, the local name comes first
	 * and the namespace URI second, so a swapped argument order yields a wrongly named element
	 * rather than an error.
	 */
	public Content createContent (final String localName, final String namespaceURI);

	/**
	 * Create a new <code>ApplicationData</code> instance.
	 * 
	 * @param localName name of application data
	 * @param namespaceURI namespace of application data (optional)
	 * 
	 */
	public ApplicationData createApplicationData (final String localName, final String namespaceURI);

	/**
	 * Create a new <code>Content</code> instance, provided a stream 
	 * containing XML.
	 * <p>
	 * @param inputStream stream of content XML
	 * 
	 * @return new content instantiated from <code>inputStream</code> 
	 * 
	 * @throws SAXException
	 * @throws IOException
	 */
	public Content parseContent (final InputStream inputStream) 
			throws SAXException, IOException;
	
	/**
	 * 
	 * @param xml String of an XML document 
	 * 
	 * @return new content instance parsed from <code>xml</code>
	 */
	public Content parseContent (final String xml)
			throws SAXException, IOException;
	
	/**
	 * 
	 * @param inputStream stream Object containing XML content
	 * @param type InputStream serialization type
	 * 
	 * @return new content parsed from inputStream
	 * 
	 * @throws SAXException
	 * @throws IOException
	 */
	public Content parseContent (final InputStream inputStream, 
			final ContentSerialization type) throws SAXException, IOException;
	
	/**
	 * 
	 * @param inputStream stream Object containing XML content
	 * @param type InputStream serialization type
	 * @param encoding character encoding of the inputstream
	 * 
	 * @return new content parsed from inputStream
	 * 
	 * @throws SAXException
	 * @throws IOException 
	 */
	public Content parseContent (final InputStream inputStream, 
			final ContentSerialization type, final String encoding) throws SAXException, IOException;
	
	/**
	 * Constructs new content parsed from xml.
	 * 
	 * @param xml
	 * @param type serialization type of xml
	 * 
	 * @return new content
	 * 
	 * @throws SAXException
	 * @throws IOException 
	 */
	public Content parseContent (final String xml, final ContentSerialization type) throws SAXException, IOException;
	
	/**
	 * Constructs new content parsed from xml.
	 * 
	 * @param xml
	 * @param type serialization type
	 * @param encoding character encoding of xml
	 * 
	 * @return new content
	 * 
	 * @throws SAXException
	 * @throws IOException 
	 */
	public Content parseContent (final String xml, final ContentSerialization type, final String encoding) 
			throws SAXException, IOException;
	
}
