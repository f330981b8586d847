/*
 * Holds an engine definition: the application it implements and the set of actors that map each of
 * that application's roles to a service. The constructor wires the application reference and every
 * actor to this engine as parent, and indexes the actors by role name and by service name for the
 * two getActor lookups. During deployment, establishReferences must run before validate, because
 * validate reads the resolved application, roles and services. The runtime provider is only handed
 * out once it reports itself deployed.
 */
package org.mibetix.specification.eoa.component.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.application.Role;
import org.mibetix.specification.eoa.component.engine.rt.EngineRT;

/**
 * <p>
 * An engine implements an application; each role of the application is performed by one of its actors.
 * </p>
 */
public final class Engine extends RootComponent implements RootComponent.RuntimeProvidable {

	/**
	 * The reference to the application implemented by this engine.
	 */
	private ApplicationReference applicationReference;

	/**
	 * The actors performing the roles of the application.
	 */
	private Set<Actor> actors;
	
	/**
	 * Filled once in the constructor; if two actors share a role name, the later one iterated
	 * replaces the earlier here, while both stay in the actor set.
	 */
	private Map<String,Actor>actorsByRoleName = new HashMap<String,Actor>();

	private Map<QName,Actor>actorsByServiceName = new HashMap<QName,Actor>();

	private boolean referencesEstablished;

	// constructors

	/**
	 * <p>
	 * The <code>Engine</code> constructor method sets the engine's name, its application reference and its actors.
	 * </p>
	 *
	 * @param name           The name of this engine.
	 * @param applicationReference The reference to the application this <code>Engine</code> implements.
	 * @param actors         The actors performing the roles of the application.
	 */
	public Engine(ComponentName name, ApplicationReference applicationReference, Set<Actor> actors) {
		super();
		if (name == null) {
			throw new IllegalArgumentException("name null");
		}
		this.name = name;
		this.fragmentIdentifier =
				new FragmentIdentifier(name.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
						"engine", name.getLocalPart());

		if (applicationReference == null) {
			throw new IllegalArgumentException("applicationReference null");
		}
		this.applicationReference = applicationReference;
		this.applicationReference.setParent(this);

		if (actors == null) {
			throw new IllegalArgumentException("actors null");
		}
		this.actors = Collections.unmodifiableSet(actors);
		// Each actor gets this engine as parent, which Actor needs to build its fragment
		// identifier and resolve its references.
		for(Actor actor:actors) {
			actorsByRoleName.put(actor.getRoleName(),actor);
			actorsByServiceName.put(actor.getReferencedComponentName(),actor);
			actor.setParent(this);
		}
	}

	// interface methods

	/**
	 * <p>
	 * Returns the deployed runtime provider of this engine.
	 * </p>
	 *
	 * @return the engine runtime
	 * @throws IllegalStateException if the provider is not yet deployed
	 */
	public EngineRT getRuntimeProvider() {
		// Returns nothing until deploy has completed; an absent, in-progress or failed deployment
		// all end in the exception below.
		if(runtimeProvider!=null&&runtimeProvider.isDeployed()) {
			return (EngineRT)runtimeProvider;
		}
		throw new IllegalStateException("Provider definition not yet deployed.");
	}

	public ComponentType getComponentType() {
		return ComponentType.ENGINE;
	}

	public ApplicationReference getApplicationReference() {
		return applicationReference;
	}

	/**
	 * Looks up by the referenced service name, not the role; returns null when no actor matches.
	 */
	public Actor getActor(QName serviceName) {
		return actorsByServiceName.get(serviceName);
	}
	public Actor getActor(String roleName) {
		return actorsByRoleName.get(roleName);
	}

	public Collection<Actor> getActors() {
		return actors;
	}

	/**
	 * Idempotent and synchronized; if a step throws, the flag stays false, so a later call
	 * retries, with the application reference and actors that already resolved returning at once.
	 */
	protected synchronized void establishReferences() throws DeploymentException {
		if(referencesEstablished)return;
		if (applicationReference != null) {
			// Must come before the actors, because Actor.establishReference reads the application
			// from this reference to look up its role.
			applicationReference.establishReference();
		}
		for(Actor actor:actors) {
			actor.establishReference();
		}
		referencesEstablished = true;
	}

	/**
	 * Three passes, e.g. application roles {buyer, seller} with actors only for buyer fails in the
	 * first loop on seller; an actor for an unknown role fails in the second; the third checks
	 * interfaces.
	 */
	protected void validate() throws DeploymentException {

		Application application = applicationReference.getReferencedComponent();
		for(Role role:application.getRoles()) {
			if(getActor(role.getName())==null) {
				throw new DeploymentException(
						"Engine "+ fragmentIdentifier +" is invalid. " +
						"An actor MUST be defined for role "+role.getName()+" defined on Application "
						+applicationReference.getReferencedComponentName()+" implemented by Engine.");

			}
		}
		for(Actor actor:actors) {
			if(application.getRole(actor.getRoleName())==null) {
				throw new DeploymentException(
						"Engine "+ fragmentIdentifier +" is invalid. " +
								"Role "+actor.getRoleName()+" performed by actor "
								+ actor.getFragmentIdentifier() +" is not defined on Application "
								+applicationReference.getReferencedComponentName()+" implemented by Engine.");
			}
		}
		for(Actor actor:actors) {
			// Each actor requires its service's interface to equal its role's interface.
			actor.validate();
		}
	}// validate

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(name);
		sb.append(System.getProperty("line.separator"));
		sb.append("applicationReference: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(applicationReference);
		sb.append(System.getProperty("line.separator"));
		sb.append("actors: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(actors);
		return sb.toString();
	}

	public int hashCode() {
		// Null parts count as 0, keeping this consistent with equals, which compares the same
		// three fields.
		return hashCode(name) + hashCode(applicationReference) + hashCode(actors);
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Engine)) {
			return false;
		}
		if ((name != ((Engine) obj).name) && ((name == null) || (!name.equals(((Engine) obj).name)))) {
			return false;
		}
		if ((applicationReference != ((Engine) obj).applicationReference) &&
				((applicationReference == null) || (!applicationReference.equals(((Engine) obj).applicationReference)))) {
			return false;
		}
		if ((actors != ((Engine) obj).actors) && ((actors == null) || (!actors.equals(((Engine) obj).actors)))) {
			return false;
		}

		return true;
	}

	private int hashCode(Object object) {
		return object == null ? 0 : object.hashCode();
	}

}
