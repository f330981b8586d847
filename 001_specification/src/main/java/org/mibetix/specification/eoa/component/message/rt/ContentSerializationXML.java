/*
 * Singleton marker for XML serialization, reached through the static XML field or getInstance().
 * Every instance compares equal to every other and shares one hash code, so callers never need
 * identity checks.
 */
package org.mibetix.specification.eoa.component.message.rt;

public final class ContentSerializationXML extends ContentSerialization {

	public static ContentSerializationXML XML = new ContentSerializationXML ();
	
	private ContentSerializationXML () {
	}
	
	public static ContentSerializationXML getInstance () {
		return XML;
	}
	
	@Override
	public String toString () {
		return "XML";
	}
	
	@Override
	public boolean equals (final Object obj) {
		return ( obj instanceof ContentSerializationXML );
	}
	
	@Override
	public int hashCode () {
		return ContentSerializationXML.class.hashCode();
	}
	
}
