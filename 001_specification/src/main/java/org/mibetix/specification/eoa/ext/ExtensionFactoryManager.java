/*
 * Registers extension factory deployments and finds their factories by deployment ref, by
 * extension type, or by type plus implementation name. deploy records a deployment under its ref
 * and runs the deployment's own deploy step. It then files the resulting factory in
 * providerReaders if it is a ProviderReader, and in the map that matches its
 * ExtensionFactory.Type. For most keys the first deployment wins and later ones are ignored
 * without error; a ProviderReader namespace must instead be unique. The single-item getters return
 * null for unknown keys, the plural getters copy map values into new collections, and clear
 * empties every map at once.
 */
package org.mibetix.specification.eoa.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.DeploymentManager;
import org.mibetix.specification.eoa.SharedClassLoader;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.ext.application.ApplicationFactory;
import org.mibetix.specification.eoa.ext.binding.BindingFactory;
import org.mibetix.specification.eoa.ext.connector.ConnectorFactory;
import org.mibetix.specification.eoa.ext.container.ContainerFactory;
import org.mibetix.specification.eoa.ext.engine.EngineFactory;
import org.mibetix.specification.eoa.ext.expression.ExpressionFactory;
import org.mibetix.specification.eoa.ext.feature.FeatureFactory;
import org.mibetix.specification.eoa.ext.idl.IDLFactory;
import org.mibetix.specification.eoa.ext.management.ManagementContextFactory;
import org.mibetix.specification.eoa.ext.message.MessageFactory;
import org.mibetix.specification.eoa.ext.policy.PolicyFactory;
import org.mibetix.specification.eoa.ext.schema.SchemaFactory;
import org.mibetix.specification.eoa.ext.server.ServerFactory;

/**
 * Management class for Extension Factories.
 */
public class ExtensionFactoryManager extends DeploymentManager {

	/**
	 * Keyed by the extension type a ProviderReader factory reports, used as its namespace. It
	 * holds the deployment rather than the factory, so deploy can name the ref that already owns a
	 * namespace in its error message.
	 */
	protected Map<String, ExtensionFactoryDeployment> providerReaders;
	/**
	 * Holds every deployment accepted by deploy, keyed by its ref. A LinkedHashMap keeps deploy
	 * order, which getExtensionFactories returns. An entry stays here even when a type map skipped
	 * its factory because that key was already taken.
	 */
	protected Map<String, ExtensionFactoryDeployment> extensionFactories;
	/**
	 * This and the other single-level maps key a deployment by its factory's extension type.
	 * deploy fills the one that matches the factory's ExtensionFactory.Type and keeps only the
	 * first deployment for each key.
	 */
	protected Map<String, ExtensionFactoryDeployment> applicationFactories;
	protected Map<String, ExtensionFactoryDeployment> containerFactories;
	protected Map<String, ExtensionFactoryDeployment> expressionFactories;
	protected Map<String, ExtensionFactoryDeployment> serverFactories;
	protected Map<String, ExtensionFactoryDeployment> engineFactories;
	protected Map<String, ExtensionFactoryDeployment> bindingFactories;
	protected Map<String, ExtensionFactoryDeployment> messageFactories;
	protected Map<String, ExtensionFactoryDeployment> schemaFactories;
	/**
	 * Has two levels: extension type, then the implementation name from getConnectorImpl. Several
	 * connector implementations can therefore share one type.
	 */
	protected Map<String, Map<String, ExtensionFactoryDeployment>> connectorFactories;
	protected Map<String, ExtensionFactoryDeployment> idlFactories;
	protected Map<String, ExtensionFactoryDeployment> policyFactories;
	protected Map<String, ExtensionFactoryDeployment> managementContextFactories;
	/**
	 * Has two levels like connectorFactories, with the inner key taken from getFeatureImpl. Inner
	 * maps are created only in deploy and get an entry right away, so none is ever empty.
	 */
	protected Map<String, Map<String, ExtensionFactoryDeployment>> featureFactories;

	/**
	 * Sets the sharedClassLoader field inherited from DeploymentManager; every registry starts
	 * empty.
	 */
	public ExtensionFactoryManager(SharedClassLoader sharedClassLoader) {
		
		this.sharedClassLoader = sharedClassLoader; 
		providerReaders = new HashMap<String, ExtensionFactoryDeployment> ();
		extensionFactories = new LinkedHashMap<String, ExtensionFactoryDeployment>();
		featureFactories = new HashMap<String, Map<String, ExtensionFactoryDeployment>>();
		applicationFactories = new HashMap<String, ExtensionFactoryDeployment>();
		containerFactories = new HashMap<String, ExtensionFactoryDeployment>();		
		expressionFactories = new HashMap<String, ExtensionFactoryDeployment>();
		serverFactories = new HashMap<String, ExtensionFactoryDeployment>();
		engineFactories = new HashMap<String, ExtensionFactoryDeployment>();
		bindingFactories = new HashMap<String, ExtensionFactoryDeployment>();
		messageFactories = new HashMap<String, ExtensionFactoryDeployment>();
		schemaFactories = new HashMap<String, ExtensionFactoryDeployment>();	
		connectorFactories = new HashMap<String, Map<String, ExtensionFactoryDeployment>>();
		idlFactories = new HashMap<String, ExtensionFactoryDeployment>();
		policyFactories = new HashMap<String, ExtensionFactoryDeployment>();
		managementContextFactories = new HashMap<String, ExtensionFactoryDeployment>();
		
	}
	
	/**
	 * Builds a new list in the order deployments were first accepted, including factories that no
	 * type map holds. The list is empty when nothing is deployed or after clear.
	 */
	public List<ExtensionFactory> getExtensionFactories () {
		
		List<ExtensionFactory> result = new ArrayList<ExtensionFactory>();
		
		for (ExtensionFactoryDeployment efd : extensionFactories.values()) {
			result.add(efd.getExtensionFactory ());
		}
		
		return result;
	}
	
	/**
	 * The cast holds because deploy files an entry here only after an instanceof ProviderReader
	 * check. An unknown namespace gives null.
	 */
	public ProviderReader<?> getProviderReader (String providerNamespace) {
		ExtensionFactoryDeployment deployment = providerReaders.get(providerNamespace);
		if (deployment != null) {
			return (ProviderReader<?>)deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}
	
	/**
	 * Looks up by deployment ref, not by extension type. Returns null if the ref was never
	 * deployed, if its deploy step threw DeploymentException, or after clear.
	 */
	public ExtensionFactory getExtensionFactory (String deploymentRef) {
		ExtensionFactoryDeployment deployment = extensionFactories.get(deploymentRef);
		if (deployment != null) {
			return deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}

	/**
	 * Like the other single-type getters, this returns null for an unknown type. The cast matches
	 * the one deploy already made before filing the deployment in this map.
	 */
	public ApplicationFactory getApplicationFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = applicationFactories.get(extensionType);
		if (deployment != null) {
			return (ApplicationFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}	
	
	public ExpressionFactory getExpressionFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = expressionFactories.get(extensionType);
		if (deployment != null) {
			return (ExpressionFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}
	
	public MessageFactory getMessageFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = messageFactories.get(extensionType);
		if (deployment != null) {
			return (MessageFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}
	
	public ContainerFactory getContainerFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = containerFactories.get(extensionType);
		if (deployment != null) {
			return (ContainerFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}

	public ServerFactory getServerFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = serverFactories.get(extensionType);
		if (deployment != null) {
			return (ServerFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}

	public EngineFactory getEngineFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = engineFactories.get(extensionType);
		if (deployment != null) {
			return (EngineFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}

	public BindingFactory getBindingFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = bindingFactories.get(extensionType);
		if (deployment != null) {
			return (BindingFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}

	public SchemaFactory getSchemaFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = schemaFactories.get(extensionType);
		if (deployment != null) {
			return (SchemaFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}
	
	/**
	 * Both keys must match. Unlike getFeatureFactory there is no fallback for a null impl; a null
	 * impl finds only a deployment whose getConnectorImpl returned null, since HashMap accepts a
	 * null key.
	 */
	public ConnectorFactory getConnectorFactory (String extensionType, String impl) {

		Map<String, ExtensionFactoryDeployment> impls = connectorFactories.get(extensionType);
		
		if (impls != null) {
			ExtensionFactoryDeployment deployment = impls.get(impl);
			if (deployment != null) {
				return (ConnectorFactory) deployment.getExtensionFactory();
			}
			else {
				return null;			
			}			
		}
		else {
			return null;			
		}		
	}

	public IDLFactory getIDLFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = idlFactories.get(extensionType);
		if (deployment != null) {
			return (IDLFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}
	
	public PolicyFactory getPolicyFactory (String extensionType) {
		ExtensionFactoryDeployment deployment = policyFactories.get(extensionType);
		if (deployment != null) {
			return (PolicyFactory) deployment.getExtensionFactory();
		}
		else {
			return null;			
		}
	}

	/**
	 * Builds a new HashSet on each call, so iteration order is unspecified and changes to the set
	 * do not reach the registry. The schema, binding and management context getters work the same
	 * way.
	 */
	public Set<PolicyFactory> getPolicyFactories () {
	
		Set<PolicyFactory> result = new HashSet<PolicyFactory> ();
		
		for (ExtensionFactoryDeployment deployment : policyFactories.values()) {
			result.add((PolicyFactory)deployment.getExtensionFactory());
		}
		
		return result;
	}

	public Set<SchemaFactory> getSchemaFactories () {
		
		Set<SchemaFactory> result = new HashSet<SchemaFactory> ();
		
		for (ExtensionFactoryDeployment deployment : schemaFactories.values()) {
			result.add((SchemaFactory)deployment.getExtensionFactory());
		}
		
		return result;
	}

	public Set<BindingFactory> getBindingFactories () {
		
		Set<BindingFactory> result = new HashSet<BindingFactory> ();
		
		for (ExtensionFactoryDeployment deployment : bindingFactories.values()) {
			result.add((BindingFactory)deployment.getExtensionFactory());
		}
		
		return result;
	}
	
	public Set<ManagementContextFactory> getManagementContextFactories () {
		
		Set<ManagementContextFactory> result = new HashSet<ManagementContextFactory>();
		
		for (ExtensionFactoryDeployment deployment : managementContextFactories.values()) {
			result.add((ManagementContextFactory) deployment.getExtensionFactory());
		}
		
		return result;
	}
	
	/**
	 * Returns null when the feature type is unknown, or when a non-null impl is not registered
	 * under it.
	 */
	public FeatureFactory getFeatureFactory (String featureType, String impl) {
		
		Map<String, ExtensionFactoryDeployment> impls = featureFactories.get(featureType);
		
		if (impls != null) {
			ExtensionFactoryDeployment deployment = null;
			// A null impl picks whichever entry the HashMap iterator yields first. That is not
			// deploy order: with impls a and b both registered, which one returns depends on
			// hashing. next() cannot fail because inner maps are never empty.
			if (impl == null) {
				deployment = impls.values().iterator().next();
			}
			else {
				deployment = impls.get(impl);
			}
			if (deployment != null) {
				return (FeatureFactory) deployment.getExtensionFactory();
			}
			else {
				return null;			
			}			
		}
		else {
			return null;			
		}
		
	}
	
	/**
	 * 
	 * @param factoryContext invoker is responsible for setting the deployment
	 * property within the factory context before invoking.
	 * @throws DeploymentException
	 */
	public void deploy (ExtensionFactoryContext factoryContext) throws DeploymentException {
		
		// A null context, or a context without a deployment, fails before any map is touched.
		if (factoryContext == null) {
			throw new IllegalArgumentException("factoryContext null");
		}
	
		ExtensionFactoryDeployment deployment = factoryContext.getDeployment();
		
		if (deployment == null) {
			throw new IllegalArgumentException ("deployment null");
		}
		
		// A ref already present means the deployment was accepted earlier, so the call returns
		// without running its deploy step again or filing it again.
		if (extensionFactories.containsKey(deployment.getRef ())) {
			return;
		}
		
		// The ref is recorded before deployment.deploy runs. If deploy throws, the ref is removed
		// again, so a later call with that ref tries again.
		extensionFactories.put(deployment.getRef(), deployment);

		try {
			deployment.deploy(factoryContext);
		}
		catch (DeploymentException de) {
			extensionFactories.remove(deployment.getRef());
			throw de;
		}
		
		// From here on the ref stays in extensionFactories, including when one of the
		// DeploymentExceptions below is thrown for a taken namespace or a failed cast.
		ExtensionFactory extensionFactory = deployment.getExtensionFactory ();
		
		// This registration does not depend on the type dispatch below, so a ProviderReader is
		// also filed under its ExtensionFactory.Type. A second reader with the same namespace
		// fails the whole call.
		if (extensionFactory instanceof ProviderReader) {
			if (providerReaders.containsKey(extensionFactory.getExtensionType())) {
				throw new DeploymentException ("Namespace '" + extensionFactory.getExtensionType() + "' claimed by ProviderReader defined within deployment " +
						deployment.getRef() + " is not unique. Namespace is already claimed by reader defined within deployment " + providerReaders.get(extensionFactory.getExtensionType ()).getRef() + ".");
			}
			providerReaders.put(extensionFactory.getExtensionType(), deployment);
		}
		
		// Each block below tests getType and then casts. A factory whose declared type disagrees
		// with its class gets a DeploymentException naming the expected interface and the actual
		// class, rather than a ClassCastException.
		if (extensionFactory.getType() == ExtensionFactory.Type.FEATURE) {

			FeatureFactory featureFactory;
			try {
				featureFactory = (FeatureFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + FeatureFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			// Filed under extension type, then impl. For example, two features of type t with
			// impls a and b give featureFactories[t] = {a, b}, and a second deployment of t/a is
			// ignored.
			String factoryType = featureFactory.getExtensionType();

			Map<String, ExtensionFactoryDeployment> featureMap = featureFactories.get(factoryType);
		
			if (featureMap == null) {
				featureMap = new HashMap<String, ExtensionFactoryDeployment>();
				featureFactories.put(factoryType, featureMap);
			}
		
			if (featureMap.containsKey(featureFactory.getFeatureImpl())) {
				return;
			}
			
			featureMap.put(featureFactory.getFeatureImpl(), deployment);
		}
		
		if (extensionFactory.getType() == ExtensionFactory.Type.APPLICATION) {

			ApplicationFactory applicationFactory;
			try {
				applicationFactory = (ApplicationFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + ApplicationFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			// Here, as in each single-level block, a second factory for the same extension type is
			// dropped without error. Its deployment is still reachable by ref, but
			// getApplicationFactory keeps returning the first one.
			if (applicationFactories.containsKey(applicationFactory.getExtensionType())) {
				return;
			}
			applicationFactories.put(applicationFactory.getExtensionType(), deployment);
		}
		
		if (extensionFactory.getType() == ExtensionFactory.Type.EXPRESSION) {

			ExpressionFactory expressionFactory;
			try {
				expressionFactory = (ExpressionFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + ExpressionFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (expressionFactories.containsKey(expressionFactory.getExtensionType())) {
				return;
			}
			expressionFactories.put(expressionFactory.getExtensionType(), deployment);
		}

		if (extensionFactory.getType() == ExtensionFactory.Type.MESSAGE) {

			MessageFactory messageFactory;
			try {
				messageFactory = (MessageFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + MessageFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (messageFactories.containsKey(messageFactory.getExtensionType())) {
				return;
			}
			messageFactories.put(messageFactory.getExtensionType(), deployment);
		}

		if (extensionFactory.getType() == ExtensionFactory.Type.CONTAINER) {

			ContainerFactory containerFactory;
			try {
				containerFactory = (ContainerFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + ContainerFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (containerFactories.containsKey(containerFactory.getExtensionType())) {
				return;
			}
			containerFactories.put(containerFactory.getExtensionType(), deployment);
		}

		if (extensionFactory.getType() == ExtensionFactory.Type.SERVER) {

			ServerFactory serverFactory;
			try {
				serverFactory = (ServerFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + ServerFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (serverFactories.containsKey(serverFactory.getExtensionType())) {
				return;
			}
			serverFactories.put(serverFactory.getExtensionType(), deployment);
		}

		if (extensionFactory.getType() == ExtensionFactory.Type.ENGINE) {

			EngineFactory engineFactory;
			try {
				engineFactory = (EngineFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + EngineFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (engineFactories.containsKey(engineFactory.getExtensionType())) {
				return;
			}
			engineFactories.put(engineFactory.getExtensionType(), deployment);
		}
	
		if (extensionFactory.getType() == ExtensionFactory.Type.BINDING) {

			BindingFactory bindingFactory;
			try {
				bindingFactory = (BindingFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + BindingFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (bindingFactories.containsKey(bindingFactory.getExtensionType())) {
				return;
			}
			bindingFactories.put(bindingFactory.getExtensionType(), deployment);
		}

		if (extensionFactory.getType() == ExtensionFactory.Type.SCHEMA) {

			SchemaFactory schemaFactory;
			try {
				schemaFactory = (SchemaFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + SchemaFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (schemaFactories.containsKey(schemaFactory.getExtensionType())) {
				return;
			}
			schemaFactories.put(schemaFactory.getExtensionType(), deployment);
		}

		if (extensionFactory.getType() == ExtensionFactory.Type.CONNECTOR) {

			ConnectorFactory connectorFactory;
			try {
				connectorFactory = (ConnectorFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + ConnectorFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			// A connector whose type and impl match one already filed is ignored. The same type
			// with a new impl adds a second entry beside the first.
			String extensionType = connectorFactory.getExtensionType();
			String impl = connectorFactory.getConnectorImpl();
			
			Map<String, ExtensionFactoryDeployment> impls = connectorFactories.get(extensionType);
			
			if (impls == null) {
				impls = new HashMap<String, ExtensionFactoryDeployment> ();
				connectorFactories.put(extensionType, impls);
			}
			
			if (impls.containsKey(impl)) {
				return;
			}
			
			impls.put(impl, deployment);
		}

		
		if (extensionFactory.getType() == ExtensionFactory.Type.IDL) {

			IDLFactory idlFactory;
			try {
				idlFactory = (IDLFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + IDLFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (idlFactories.containsKey(idlFactory.getExtensionType())) {
				return;
			}
			idlFactories.put(idlFactory.getExtensionType(), deployment);
		}		
		
		if (extensionFactory.getType() == ExtensionFactory.Type.POLICY) {

			PolicyFactory policyFactory;
			try {
				policyFactory = (PolicyFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + PolicyFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (policyFactories.containsKey(policyFactory.getExtensionType())) {
				return;
			}
			policyFactories.put(policyFactory.getExtensionType(), deployment);
		}
		
		// This is the last block. A factory whose type matches no block is recorded only in
		// extensionFactories, plus providerReaders if it is a ProviderReader.
		if (extensionFactory.getType() == ExtensionFactory.Type.MANAGEMENT) {

			ManagementContextFactory managementContextFactory;
			try {
				managementContextFactory = (ManagementContextFactory) extensionFactory;
			}
			catch (ClassCastException ce) {
				throw new DeploymentException("Expected instanceof " + ManagementContextFactory.class.getName() + ". Found " +
						extensionFactory.getClass().getName());
			}

			if (managementContextFactories.containsKey(managementContextFactory.getExtensionType())) {
				return;
			}
			managementContextFactories.put(managementContextFactory.getExtensionType(), deployment);
		}	
	}

	/**
	 * Empties all fifteen maps but calls nothing on the deployments and leaves sharedClassLoader
	 * as it is. Afterwards every lookup returns null or an empty collection, and deploy accepts
	 * previously seen refs again.
	 */
	public void clear () {

		providerReaders.clear();
		extensionFactories.clear();
		applicationFactories.clear();
		containerFactories.clear();
		expressionFactories.clear();	
		serverFactories.clear();
		messageFactories.clear();
		engineFactories.clear();
		bindingFactories.clear();
		schemaFactories.clear();
		connectorFactories.clear();
		idlFactories.clear();
		policyFactories.clear();
		managementContextFactories.clear();
		featureFactories.clear();
		
		
	}
}
