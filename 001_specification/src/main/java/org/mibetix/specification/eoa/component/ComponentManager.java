/*
 * Registers component deployments and indexes them two ways: by deployment ref, and by the
 * fragment identifier of every root component they hold. insert loads a deployment and adds it
 * only if none of its identifiers is already claimed. commit then deploys components, then
 * providers, then operation styles, and drops any deployment that reports an error. delete, update
 * and stop undo or replace registrations, while lookups resolve a name or reference to the owning
 * deployment and ask it for the component. One static read/write lock guards both maps: lookups
 * take the read side and changes take the write side.
 */
package org.mibetix.specification.eoa.component;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.DeploymentManager;
import org.mibetix.specification.eoa.SharedClassLoader;
import org.mibetix.specification.eoa.component.ComponentReference.SchemaComponentReference;
import org.mibetix.specification.eoa.component.ComponentReference.SchemaPropertyReference;
import org.mibetix.specification.eoa.component.RootComponent.ComponentName;
import org.mibetix.specification.eoa.component.RootComponent.ComponentType;
import org.mibetix.specification.eoa.component.types.SchemaComponent;
import org.mibetix.specification.eoa.ext.ExecutableException;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.System.Log;

public class ComponentManager extends DeploymentManager 
{
	/**
	 * Required: the constructor rejects null, and every operation logs through it.
	 */
	private Log log;
	/**
	 * Passed unchanged to each deployment's deployProviders during commit; this class never checks
	 * it for null.
	 */
	private Set<ManagementContext> managementContexts;
	/**
	 * One entry per inserted deployment, keyed by its ref; insert refuses a second deployment with
	 * the same ref.
	 */
	private Map<String, ComponentDeployment> deploymentsByRef;
	/**
	 * One entry per root component, mapping its identifier to the deployment that holds it, so a
	 * deployment with three components has three entries here.
	 */
	private Map<FragmentIdentifier, ComponentDeployment> deploymentsByComponentFragmentID;

	/**
	 * Static, so one lock guards the maps of every ComponentManager instance. It is reentrant, so
	 * update can hold the write lock while delete and insert take it again.
	 */
	private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private static final Lock readLock = readWriteLock.readLock();
	private static final Lock writeLock = readWriteLock.writeLock();
	
	/**
	 * Used to build the multi-line error messages logged by insert and delete.
	 */
	static final String LINE_BREAK = System.getProperty("line.separator");
	
	public ComponentManager
	(
		Log log,
		SharedClassLoader sharedClassLoader, 
		Set<ManagementContext> managementContexts
	)
	{
		if (log == null)
		{
			throw new IllegalArgumentException("log null");
		}
		
		this.log = log;
		this.managementContexts = managementContexts;
		this.sharedClassLoader = sharedClassLoader;
		
		this.deploymentsByRef = new HashMap<String, ComponentDeployment>();
		this.deploymentsByComponentFragmentID = new HashMap<FragmentIdentifier, ComponentDeployment>();
	}
	
	/**
	 * Two-step lookup: the identifier gives the deployment, then the deployment returns its own
	 * component. An unknown identifier gives null, and unlike findReferencedComponent this never
	 * triggers deployment.
	 */
	public RootComponent getComponent (FragmentIdentifier fragmentID)
	{
		readLock.lock();
		
		try
		{
			ComponentDeployment deployment = 
				deploymentsByComponentFragmentID.get(fragmentID);
			
			if (deployment == null)
			{
				return null;
			}
			
			return deployment.getComponent(fragmentID);
		}
		finally
		{
			readLock.unlock();
		}
	}

	public ComponentDeployment getComponentDeployment (String deploymentRef)
	{
		readLock.lock();
		
		try
		{
			return deploymentsByRef.get(deploymentRef);
		}
		finally
		{
			readLock.unlock();
		}
	}
	
	/**
	 * Both arguments are required; they are turned into an identifier, e.g. SERVICE and {urn:x}Foo
	 * give "urn:x#eoa.service(Foo)", and looked up.
	 */
	public RootComponent getComponent
	(
		ComponentType componentType,
		QName componentName
	)
	{
		if (componentType == null)
		{
			throw new IllegalArgumentException("componentType null");
		}
		
		if (componentName == null)
		{
			throw new IllegalArgumentException("componentName null");
		}
		
		return getComponent(FragmentIdentifier.valueOf(componentType, componentName));
	}
	
	/**
	 * Holds the read lock while it iterates, so no deployment is inserted or deleted meanwhile.
	 * The first exception stops the loop, so later deployments are not suspended.
	 */
	public synchronized void suspendAll () throws ExecutableException
	{
		readLock.lock();
		
		try
		{
			for (ComponentDeployment deployment : deploymentsByRef.values())
			{
				deployment.suspendAll();
			}
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * Mirror of suspendAll. The instance monitor keeps suspendAll and resumeAll from interleaving,
	 * and the read lock keeps the set of deployments fixed. The first exception leaves later
	 * deployments not resumed.
	 */
	public synchronized void resumeAll () throws ExecutableException
	{
		readLock.lock();
		
		try
		{
			for (ComponentDeployment deployment : deploymentsByRef.values())
			{
				deployment.resumeAll();
			}
		}
		finally
		{
			readLock.unlock();
		}
	}

	<R extends RootComponent> R findReferencedComponent
	(
		ComponentReference<R> componentReference
	) throws DeploymentException
	{
		// Resolves a reference to a component and deploys the owning deployment's components on
		// first use. Returns null when nothing matches or when that deployment ends in error.
		readLock.lock();

		try
		{
			FragmentIdentifier fragmentID;
			ComponentDeployment deployment = null;

			// Schema references name a part inside a schema rather than a root component, so every
			// deployment is searched. HashMap iteration order decides which one wins if several
			// match.
			if (componentReference instanceof SchemaComponentReference)
			{
				SchemaComponentReference scr = (SchemaComponentReference)componentReference;
				
				// resolve the referenced component name
				String targetNamespace = scr.getReferencedComponentName().getNamespaceURI();
				SchemaComponent.Type sct = scr.getSchemaComponentType();
				String scn = scr.getSchemaComponentName();
				fragmentID = null;
				
				for (ComponentDeployment candidate : deploymentsByRef.values())
				{
					if ((fragmentID = candidate.findSchema(targetNamespace, sct, scn)) != null)
					{
						deployment = deploymentsByComponentFragmentID.get(fragmentID);
						// The reference is rewritten to carry the found identifier's pointer part
						// as its local name, keeping the original namespace, type and class.
						componentReference = newComponentReference(fragmentID, componentReference);
						break;
					}
				}
			}
			else if (componentReference instanceof SchemaPropertyReference)
			{
				SchemaPropertyReference spr = (SchemaPropertyReference)componentReference;
				
				// resolve the referenced component name
				String targetNamespace = spr.getReferencedComponentName().getNamespaceURI();
				String propertyName = spr.getSchemaPropertyName();
				fragmentID = null;
				
				for (ComponentDeployment candidate : deploymentsByRef.values())
				{
					// Same search as above, but matched by property name only.
					if ((fragmentID = candidate.findSchema(targetNamespace, propertyName)) != null)
					{
						deployment = deploymentsByComponentFragmentID.get(fragmentID);
						componentReference = newComponentReference(fragmentID, componentReference);
						break;
					}
				}
			}
			else
			{
				// resolve the referenced component name
				ComponentName cname = componentReference.getReferencedComponentName();
				ComponentType ctype = componentReference.getReferencedComponentType();
				// Plain references map straight to an identifier, e.g. type SCHEMA and name
				// {urn:x}Foo give "urn:x#eoa.schema(Foo)".
				fragmentID = FragmentIdentifier.valueOf(ctype, cname);
				deployment = deploymentsByComponentFragmentID.get(fragmentID);
			}
			
			// if no such component, return null
			if (deployment == null)
			{
				return null;
			}
			
			// if deployment components not set, deploy them
			if (deployment.componentsDeployed() != Boolean.TRUE)
			{
				// Deployment is lazy: any value other than TRUE, including false or null, runs
				// deployComponents here while only the read lock is held.
				deployment.deployComponents(log);

				// if deployment was in error, return null
				if (deployment.isError())
				{
					// An error found during this deployment gives null instead of a component.
					return null;
				}
			}
			
			// return the component
			return deployment.getComponent(componentReference);
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * Registers a deployment after loading it. Failures never throw: a duplicate ref, a load
	 * failure or an identifier clash is logged, and the call returns with both maps unchanged.
	 */
	public void insert (ComponentContext componentContext)
	{
		if (componentContext == null)
		{
			throw new IllegalArgumentException("componentContext null");
		}
		
		ComponentDeployment deployment = componentContext.getDeployment();
		
		if (deployment == null)
		{
			throw new IllegalArgumentException("deployment null");
		}
		
		// assign the component manager to this deployment
		deployment.setComponentManager(this);
		
		// The manager was assigned to the deployment before this lock, so it stays set even when
		// the insert fails.
		writeLock.lock();
		
		try
		{
			String ref = deployment.getRef();

			// Built-in deployments log only at debug level; all others log artifact ID and version
			// at info level.
			if (deployment instanceof ClasspathDeployment.BuiltInComponentsDeployment)
			{
				if (log.isDebugEnabled())
				{
					log.debug("loading deployment " + ref);
				}
			}
			else
			{
				log.info("loading deployment " + deployment.getArtifactID() + "/" + deployment.getVersion());
			}
			
			// check to see if the ref has already been used
			if (deploymentsByRef.containsKey(ref))
			{
				log.error("Insert failed. Deployment " + ref + " already inserted.");
				return;
			}
			
			// insert the root components
			try
			{
				// Any Throwable from load is caught and logged, not only DeploymentException.
				deployment.load(componentContext, log);
			}
			catch (Throwable th)
			{
				String errorMessage = null;
				
				// A DeploymentException is logged by its text alone; any other throwable gets its
				// full stack trace.
				if (th instanceof DeploymentException)
				{
					errorMessage = th.toString();
				}
				else
				{
					// if exception, include stack trace
					StringBuilder sb = new StringBuilder();
					
					try
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Writing and decoding with the same UTF-8 charset turns the printed trace
						// back into the same text.
						th.printStackTrace(new PrintStream(baos, true, "UTF-8"));
						sb.append(LINE_BREAK);
						sb.append(new String(baos.toByteArray(), "UTF-8"));
					}
					catch (Exception exception)
					{
						// Falls back to the bare throwable text if the charset is not supported.
						sb.append(th.toString());
					}

					errorMessage = sb.toString();
				}
				log.error(
					LINE_BREAK + "Error inserting deployment " + deployment.getRef() + ". " + LINE_BREAK + errorMessage
					);
				return;
			}
			
			// check to see if any of the components already exist
			for (RootComponent component : deployment.getComponents())
			{
				// All components are checked before any is added, so a clash on the third of three
				// components leaves no partial entries behind.
				if (deploymentsByComponentFragmentID.get(component.getFragmentIdentifier()) != null)
				{
					ComponentDeployment existing = 
						deploymentsByComponentFragmentID.get(component.getFragmentIdentifier());
					log.error(
						"Error inserting deployment " + deployment.getRef() + 
						". Definition for RootComponent " + component.getFragmentIdentifier() +
						" already deployed within deployment " + existing.getRef() + "."
						);
					return;
				}
			}

			// add components to the fragment identifier map
			for (RootComponent component : deployment.getComponents())
			{
				deploymentsByComponentFragmentID.put(component.getFragmentIdentifier(), deployment);
			}
			
			// add references to the map
			deploymentsByRef.put(ref, deployment);
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * Deletes the deployment and inserts its context again under one write lock, so readers see
	 * the old or the new state and never the gap between. delete and insert only log their
	 * failures: a missing ref still leads to an insert, and a failed insert leaves the deployment
	 * removed.
	 */
	public void update (ComponentDeployment deployment)
	throws DeploymentException
	{
		if (deployment == null)
		{
			throw new IllegalArgumentException("deployment null");
		}

		if (deployment instanceof ClasspathDeployment.BuiltInComponentsDeployment)
		{
			throw new DeploymentException("Deployment contains 'built-in' component definition.");
		}
		
		log.info("updating deployment " + deployment.getRef());
		
		writeLock.lock();
		
		try
		{
			delete(deployment);
			insert(deployment.getComponentContext());
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Unregisters a deployment, dropping its ref and all its identifiers. Built-in deployments are
	 * refused with an exception; an unknown ref is only logged.
	 */
	public void delete (ComponentDeployment deployment)
	throws DeploymentException
	{
		if (deployment == null)
		{
			throw new IllegalArgumentException("deployment null");
		}

		if (deployment instanceof ClasspathDeployment.BuiltInComponentsDeployment)
		{
			throw new DeploymentException("Deployment contains 'built-in' component definition.");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("deleting deployment " + deployment.getRef());
		}

		writeLock.lock();
		
		try
		{
			String ref = deployment.getRef();

			if (!deploymentsByRef.containsKey(ref))
			{
				log.error(LINE_BREAK + "delete failed. Deployment ref " + ref + " not found.");
				return;
			}

			// Unload runs before the map entries are removed, so if it throws, the deployment
			// stays registered.
			deployment.unload();

			for (RootComponent component : deployment.getComponents())
			{
				deploymentsByComponentFragmentID.remove(component.getFragmentIdentifier());
			}

			deploymentsByRef.remove(ref);
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * Runs three phases, each over the deployments that survived the one before: deploy
	 * components, deploy providers, then model operation styles. A deployment that reports an
	 * error after a phase leaves both maps and is skipped by later phases. The others continue,
	 * and the result is false if any deployment was removed.
	 */
	public boolean commit()
	{
		log.debug("commit begin");
		boolean success = true;
		
		writeLock.lock();
		
		try
		{
			// take all ComponentDeployments and deploy their components
			Iterator<ComponentDeployment> itr = deploymentsByRef.values().iterator();

			while (itr.hasNext())
			{
				ComponentDeployment deployment = itr.next();
				deployment.deployComponents(log);

				if (deployment.isError())
				{
					// remove components from the fragment identifier map
					for (RootComponent component : deployment.getComponents())
					{
						deploymentsByComponentFragmentID.remove(component.getFragmentIdentifier());
					}
	
					// Removing through the values iterator deletes the entry from deploymentsByRef
					// without breaking the loop.
					itr.remove();
					deploymentsByRef.remove(deployment.getRef());
					success = false;
				}
			}

			// deploy component providers
			itr = deploymentsByRef.values().iterator();

			while (itr.hasNext())
			{
				ComponentDeployment deployment = itr.next();
				// Providers are deployed only for deployments whose components deployed without
				// error.
				deployment.deployProviders(log, managementContexts);

				if (deployment.isError())
				{
					// remove components from the fragment identifier map
					for (RootComponent component : deployment.getComponents())
					{
						deploymentsByComponentFragmentID.remove(component.getFragmentIdentifier());
					}

					itr.remove();
					success = false;
				}
			}

			// model the operation styles
			itr = deploymentsByRef.values().iterator();
	
			while (itr.hasNext())
			{
				ComponentDeployment deployment = itr.next();
				// Operation styles are modelled last, only for deployments that passed both
				// earlier phases.
				deployment.modelOperationStyles(log);
				
				if (deployment.isError())
				{
					// remove components from the fragment identifier map
					for (RootComponent component : deployment.getComponents())
					{
						deploymentsByComponentFragmentID.remove(component.getFragmentIdentifier());
					}
	
					itr.remove();
					success = false;
				}
			}
		}
		finally
		{
			writeLock.unlock();
		}
		
		log.debug("commit end");
		
		return success;
	}
	
	/**
	 * Unloads every deployment, catching each failure so the rest still unload, then drops both
	 * maps. stop must be the final call: afterwards any method that reads the maps throws
	 * NullPointerException.
	 */
	public boolean stop ()
	{
		boolean success = true;
		writeLock.lock();
		
		try
		{
			// unload any remaining deployments
			log.info("deleting component deployments");
			Iterator<ComponentDeployment> itr = deploymentsByRef.values().iterator();

			while (itr.hasNext())
			{
				ComponentDeployment deployment = itr.next();
			
				try
				{
					if (log.isDebugEnabled())
					{
						log.debug("deleting deployment " + deployment.getRef());
					}

					deployment.unload();
				}
				catch (Throwable t)
				{
					success = false;
					log.error("Error deleting deployment. " + t);
				}
			}

			deploymentsByRef = null;
			deploymentsByComponentFragmentID = null;
		}
		finally
		{
			writeLock.unlock();
		}
		
		return success;
	}
	
	/**
	 * Example: a target in namespace urn:x and an identifier with pointer part Foo give the name
	 * {urn:x}Foo. The namespace comes from the target, not from the identifier.
	 */
	private <R extends RootComponent> ComponentReference<R> newComponentReference
	(
		FragmentIdentifier fid, 
		ComponentReference<R> target
	)
	{
		String ln = fid.getPointerPart();
		ComponentName cn = 
			new ComponentName(target.getReferencedComponentName().getNamespaceURI(), ln);
		ComponentType ct = target.getReferencedComponentType();
		Class<R> clazz = target.getReferencedComponentClass();
		return new ComponentReferenceInternal<R>(ct, cn, clazz);
	}
	
	/**
	 * Carries only the rewritten type, name and class; asking it for the component itself throws
	 * UnsupportedOperationException.
	 */
	private static class ComponentReferenceInternal<R extends RootComponent> implements ComponentReference<R>
	{
		private ComponentType componentType;
		private ComponentName componentName;
		private Class<R> componentClass;
		
		public ComponentReferenceInternal (ComponentType componentType, ComponentName componentName, Class<R> componentClass)
		{
			this.componentType = componentType;
			this.componentName = componentName;
			this.componentClass = componentClass;
		}

		public FragmentIdentifier getFragmentIdentifier()
		{
			// placeholder identifier
			return new FragmentIdentifier("foo", FragmentIdentifier.Scheme.EOA, "bar", "");
		}

		public R getReferencedComponent()
		{
			throw new UnsupportedOperationException();
		}

		public ComponentName getReferencedComponentName()
		{
			return componentName;
		}

		public ComponentType getReferencedComponentType()
		{
			return componentType;
		}
		
		public Class<R> getReferencedComponentClass()
		{
			return componentClass;
		}
	}
}
