/*
 * Stand-in for a transport plug-in's protocol: the in-process (VM) transport that runtime
 * bindings implement to be carried by the VM transport feature.
 */
package stubs.transport;

import org.mibetix.specification.eoa.ext.feature.ws.transport.rt.TransportProtocolRT;

public interface VMTransportProtocolRT extends TransportProtocolRT {
}
