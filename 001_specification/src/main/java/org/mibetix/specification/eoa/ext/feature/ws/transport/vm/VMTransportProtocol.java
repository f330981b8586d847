/*
 * Adds no methods to TransportProtocol; it only supplies a distinct subtype.
 */
package org.mibetix.specification.eoa.ext.feature.ws.transport.vm;

import org.mibetix.specification.eoa.ext.feature.ws.transport.TransportProtocol;

public interface VMTransportProtocol extends TransportProtocol {

}
