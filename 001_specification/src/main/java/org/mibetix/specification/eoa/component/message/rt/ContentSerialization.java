/*
 * Abstract base type for content serialization kinds; it declares no members.
 */
package org.mibetix.specification.eoa.component.message.rt;

public abstract class ContentSerialization {

}
