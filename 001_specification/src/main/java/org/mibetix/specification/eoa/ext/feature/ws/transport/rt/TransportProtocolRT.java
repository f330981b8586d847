/*
 * Empty interface that declares no methods, so implementing it only adds a type.
 */
package org.mibetix.specification.eoa.ext.feature.ws.transport.rt;

public interface TransportProtocolRT {

}
