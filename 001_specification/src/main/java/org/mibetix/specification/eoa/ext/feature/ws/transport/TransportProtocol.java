/*
 * Contract for building an endpoint address from a host name plus internal and external paths.
 */
package org.mibetix.specification.eoa.ext.feature.ws.transport;

import org.mibetix.specification.eoa.DeploymentException;

public interface TransportProtocol {

    public String createEndpointAddress(String hostname, String internalPath, String externalPath) throws DeploymentException;

}
