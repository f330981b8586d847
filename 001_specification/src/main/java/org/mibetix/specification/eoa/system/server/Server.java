package org.mibetix.specification.eoa.system.server;

import java.io.File;
import java.util.List;

import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.mibetix.specification.eoa.ext.ManageableExtension;
import org.mibetix.specification.eoa.ext.feature.ws.transport.rt.TransportProtocolRT;

/**
 * Server extensions manage a set of features.
 * */
public abstract class Server extends ManageableExtension {

	/**
	 * Creates a new instance of a Server.
	 *
	 * @param factory
	 * @param provider
	 * @param extensionEtcDir
	 * @param extensionVarDir
	 */
	public Server(ExtensionFactory factory, Provider provider, File extensionEtcDir,
			File extensionVarDir) {
		// A server adds no state of its own here. Feature lookup, including lookup by transport
		// protocol, is left to subclasses.
		super(factory, provider, extensionEtcDir, extensionVarDir);
	}
	
	/**
	 * Returns the feature loaded for this server by its class type.
	 * 
	 * @param featureClass
	 * @return feature
	 * */
	public abstract <T extends Feature> T getFeature(Class<T> featureClass);
	
	/**
	 * Returns the feature loaded for the specified type.
	 * 
	 * @param type
	 * @return feature
	 * */
	public abstract Feature getFeature(String type);
	
	/**
	 * Obtains a list of features managed by this server.
	 * 
	 * @return features
	 * */
	public abstract List<Feature> getFeatures();
	
	/**
	 * Obtains the transport feature for the specified transport protocol.
	 * 
	 * @param featureClass
	 * @return transport feature
	 * */
	public abstract TransportFeature getTransportFeature(Class<? extends TransportProtocolRT> featureClass);
	
	/**
	 * The Provider interface implemented by server extension vendors.
	 * */
	public static interface Provider extends ManageableExtension.Provider {
		 
	} 
}
