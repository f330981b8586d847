/*
 * Models an interface component that is built from its declared operations, its declared faults
 * and the names of the interfaces it extends. establishReferences first resolves those names into
 * extended Interface objects through the component context. It then has each declared fault and
 * operation resolve its own reference, and merges the extended interfaces' full operation and
 * fault maps into this one, cloning and reparenting each inherited entry. Last, it builds the
 * action map from every operation's input, output and fault references. That map exists only after
 * establishReferences has run, so the action getters need that call first. validate checks only
 * declared members, and equality looks at the name, the extended names and the declared maps.
 */
package org.mibetix.specification.eoa.component.intrface;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

/**
 * An EOA Interface.
 *
 */
public final class Interface extends RootComponent
{
	/**
	 * Set true only as the last step of establishReferences, so a call that throws leaves it
	 * false.
	 */
	private boolean referencesEstablished;

	/**
	 * Unmodifiable view of the constructor argument.
	 */
	private Set<QName> extendedInterfaceNames;

	/**
	 * Stays null when there are no extended names, and is filled lazily by establishReferences.
	 */
	private Set<Interface> extendedInterfaces;

	/**
	 * Operations defined by this Interface, inherited operations from extended Interfaces and Operations
	 * declared by this Interface. May include overridden operations.
	 */
	private Map<QName, InterfaceOperation> operations;

	/**
	 * Operations defined by this Interface.
	 */
	private Map<QName, InterfaceOperation> declaredOperations;

	/**
	 * FaultComponents defined by this Interface, inherited faults from extended Interfaces and Faults
	 * declared by this Interface. May include overriden faults.
	 */
	private Map<QName, InterfaceFault> faults;

	/**
	 * FaultComponents defined by this Interface.
	 */
	private Map<QName, InterfaceFault> declaredFaults;

	/**
	 * Maps each action URI to the input or output message reference or fault reference that
	 * declares it. It is null until establishReferences runs, so getInterfaceAction and
	 * getInterfaceActions throw NullPointerException before that.
	 */
	private Map<String, InterfaceAction> actions;


	private Set<String> styleDefaults;

	/**
	 * Not null-checked, so it may be null.
	 */
	private ElementPolicy elementPolicy;


	/**
	 * Platform line separator, used to lay out the clash messages in establishReferences.
	 */
	public static final String LINE_BREAK = System.getProperty("line.separator");


	/**
	 * @param interfaceName
	 * @param extendedInterfaceNames
	 * @param declaredOperations
	 * @param declaredFaults
	 * @param styleDefaults
	 * @param elementPolicy
	 */
	public Interface(ComponentName interfaceName,
			Set<QName> extendedInterfaceNames,
			Map<QName, InterfaceOperation> declaredOperations,
			Map<QName, InterfaceFault> declaredFaults,
			Set<String> styleDefaults,
			ElementPolicy elementPolicy)
	{
		// The name must be checked before the fragment identifier, which is derived from it.
		if(interfaceName == null)
			throw new IllegalArgumentException("componentName null");

		this.name = interfaceName;

		// For example, an interface in namespace urn:a with local part Widget gets type
		// "interface" and pointer part "Widget" under namespace urn:a.
		fragmentIdentifier = new FragmentIdentifier(name.getNamespaceURI(),
				FragmentIdentifier.Scheme.EOA, "interface", name.getLocalPart());

		if(declaredOperations == null)
			throw new IllegalArgumentException("declaredOperations null");

		// mutable, inherited operations are added in establishReferences()
		this.operations = new HashMap<QName, InterfaceOperation>(declaredOperations);
		// Collections.unmodifiableMap wraps the caller's map without copying it, so later changes
		// by the caller show through this view but not through the operations copy above.
		this.declaredOperations = Collections.unmodifiableMap(declaredOperations);

		if(extendedInterfaceNames == null)
			throw new IllegalArgumentException("extendedInterfaceNames null");

		this.extendedInterfaceNames = Collections.unmodifiableSet(extendedInterfaceNames);

		if(declaredFaults == null)
			throw new IllegalArgumentException("declaredFaults null");

		// mutable, inherited faults are added in establishReferences()
		this.faults = new HashMap<QName, InterfaceFault>(declaredFaults);
		this.declaredFaults = Collections.unmodifiableMap(declaredFaults);

		if(styleDefaults == null)
			throw new IllegalArgumentException("defaultStyle null");

		this.styleDefaults = Collections.unmodifiableSet(styleDefaults);

		this.elementPolicy = elementPolicy;

		// Each declared operation gets this interface as parent so that its root lookups resolve
		// here.
		for (InterfaceOperation interfaceOperation : declaredOperations.values()) {
			interfaceOperation.setParent(this);
		}

		if(declaredFaults != null)
		{
			for (InterfaceFault interfaceFault : declaredFaults.values())
			{
				interfaceFault.setParent(this);
			}
		}
	}


	/**
	 * Returns the names of Interfaces that are extended by this Interface.
	 *
	 * @return the names of Interface's that are extended by this Interface
	 */
	public final Set<QName> getExtendedInterfaceNames()
	{
		return extendedInterfaceNames;
	}


	/**
	 * Returns the empty set both before establishReferences and when nothing is extended.
	 */
	public final Set<Interface> getExtendedInterfaces()
	{
		if (extendedInterfaces == null)
			return Collections.emptySet();

		return Collections.unmodifiableSet(extendedInterfaces);
	}


	public Set<String> getStyleDefaults()
	{
		return styleDefaults;
	}


	/**
	 * Returns the operation with the given name. The operation might be either defined directly by
	 * this Interface or inherited from an extended Interface.
	 *
	 * @param operationName
	 * @return the operation with the given name
	 */
	public final InterfaceOperation getOperation(QName operationName)
	{
		// Before establishReferences only declared operations are found; afterwards inherited
		// clones are found too. Returns null for an unknown name.
		return operations.get(operationName);
	}


	public final Collection<InterfaceOperation> getOperations()
	{
		// Live view of the mutable merged map, so it grows when establishReferences adds inherited
		// operations.
		return operations.values();
	}


	public final Collection<InterfaceOperation> getDeclaredOperations()
	{
		return declaredOperations.values();
	}


	/**
	 * Looks up the merged map, so InterfaceFaultReference.getFault also finds inherited faults.
	 */
	public final InterfaceFault getFault(QName faultName)
	{
		return faults.get(faultName);
	}


	public final Collection<InterfaceFault> getFaults()
	{
		return faults.values();
	}


	public final Collection<InterfaceFault> getDeclaredFaults()
	{
		return declaredFaults.values();
	}


	public final InterfaceAction getInterfaceAction(String action)
	{
		return actions.get(action);
	}


	public final Collection<InterfaceAction> getInterfaceActions()
	{
		return actions.values();
	}


	public final ElementPolicy getElementPolicy() {
		return elementPolicy;
	}


	public ComponentType getComponentType()
	{
		return ComponentType.INTERFACE;
	}


	/**
	 * Only declared members are checked; inherited ones were validated by the interface that
	 * declares them.
	 */
	@Override
	protected final void validate() throws DeploymentException
	{
		for (InterfaceFault interfaceFault : declaredFaults.values())
		{
			interfaceFault.validate();
		}

		for(InterfaceOperation operation : declaredOperations.values())
		{
			operation.validate();
		}
	}


	/**
	 * Synchronized together with the flag, so concurrent or repeated calls do the work once.
	 */
	@Override
	protected synchronized void establishReferences() throws DeploymentException
	{
		if(referencesEstablished) return;

		for (QName ein : extendedInterfaceNames)
		{
			// The current deployment is searched first, then the other deployments. A name
			// found in neither fails deployment. The extended interface is deployed before its
			// members are merged below, and a cycle of extended interfaces is reported as a
			// circular reference.
			Interface ei = getComponentContext().findReferencedComponent(
					new ExtendedInterfaceReference(ein));

			if(ei == null)
				throw new DeploymentException("ComponentReference '" + getFragmentIdentifier() +
						"' is invalid. Extended interface " + ein + " is undefined.");

			// Created lazily, so an interface without extensions keeps a null set.
			if(extendedInterfaces == null) extendedInterfaces =
				new HashSet<Interface>();

			extendedInterfaces.add(ei);
		}

		// Declared faults and operations resolve their own references before anything is
		// inherited.
		for (InterfaceFault interfaceFault : declaredFaults.values()) {
			interfaceFault.establishReference();
		}

		for (InterfaceOperation operation : declaredOperations.values()) {
			operation.establishReference();
		}

		// Each extended interface has already merged its own ancestors, so inheritance is
		// transitive: if A extends B and B extends C, A receives C's members through B's getFaults
		// and getOperations.
		if (extendedInterfaces != null) {
			for (Interface extendedInterface : extendedInterfaces) {
				for (InterfaceFault ifault : extendedInterface.getFaults()) {
					// InterfaceFault.equals compares only the name and the message name. A
					// declared fault F pointing at message M and an inherited F pointing at M
					// merge silently, while an inherited F pointing at message N throws.
					if (faults.containsKey(ifault.getName())) {
						InterfaceFault existing = faults.get(ifault.getName());
						if (existing.equals(ifault)) { // faults are the same
							// ignore inherited declaration in favor of existing fault
						} else { // faults differ
							throw new DeploymentException("Inherited fault " + ifault.getName()
									+ " clashes with existing fault of same name," +
											" but different structure." + LINE_BREAK
									+ "Existing:" + LINE_BREAK
									+ existing.toString() + LINE_BREAK
									+ "Proposed:" + LINE_BREAK
									+ ifault.toString() + LINE_BREAK);
						}
					} else {
						// A clone is stored so the extended interface's own fault keeps its
						// parent; clone clears the copy's parent, and it is reattached here.
						InterfaceFault clone = null;

						try {
							clone = (InterfaceFault)ifault.clone();
						} catch (CloneNotSupportedException fatchance) {
						}

						clone.setParent(this);

						faults.put(clone.getName(), clone);
					}
				}

				for (InterfaceOperation io : extendedInterface.getOperations()) {
					// Same merge rule as for faults, with equality decided by
					// InterfaceOperation.equals.
					if (operations.get(io.getName()) != null) {
						InterfaceOperation existing = operations.get(io.getName());
						if (existing.equals(io)) { // operations are the same
							// ignore inherited declaration in favor of existing operation
						} else { // operations differ
							throw new DeploymentException("Inherited operation " + io.getName()
									+ " clashes with existing fault of same name," +
											" but different structure." + LINE_BREAK
									+ "Existing:" + LINE_BREAK
									+ existing.toString() + LINE_BREAK
									+ "Proposed:" + LINE_BREAK
									+ io.toString() + LINE_BREAK);
						}
					} else {
						// Cloned for the same reason as faults; the copy is reparented to this
						// interface.
						InterfaceOperation clone = null;

						try {
							clone = (InterfaceOperation)io.clone();
						} catch (CloneNotSupportedException fatchance) {
						}

						clone.setParent(this);

						operations.put(clone.getName(), clone);
					}
				}
			}
		}

		// Built from the merged operations, so inherited operations take part in the uniqueness
		// check.
		actions = new HashMap<String, InterfaceAction>();

		for (InterfaceOperation interfaceOperation : operations.values())
		{
			InterfaceMessageReference in = interfaceOperation.getInputMessageReference();
			if(in != null)
			{
				// Action URIs must be unique across all input, output and fault references of the
				// interface; a repeat throws IllegalArgumentException rather than
				// DeploymentException.
				if(actions.containsKey(in.getAction()))
					throw new IllegalArgumentException("Action URI '" + in.getAction() +
							"' not unique within context of Interface " + name + ".");

				actions.put(in.getAction(), in);
			}

			InterfaceMessageReference out = interfaceOperation.getOutputMessageReference();
			if (out != null) {
				if(actions.containsKey(out.getAction()))
					throw new IllegalArgumentException("Action URI '" + out.getAction() +
							"' not unique within context of Interface " + name + ".");

				actions.put(out.getAction(), out);
			}

			for(InterfaceFaultReference faultRef : interfaceOperation.getFaultReferences())
			{
				if(actions.containsKey(faultRef.getAction()))
					throw new IllegalArgumentException("Action URI '" + faultRef.getAction() +
							"' not unique within context of Interface " + name + ".");

				actions.put(faultRef.getAction(), faultRef);
			}


			// Sets the parent again for every merged operation, declared and inherited alike.
			interfaceOperation.setParent(this);
		}

		referencesEstablished = true;
	}


	/**
	 * Walks the merged operations, so inherited clones are modelled too; fault references are not
	 * visited.
	 */
	@Override
	protected void modelOperationStyles() throws DeploymentException
	{
		for(InterfaceOperation io : getOperations())
		{
			if (io.getInputMessageReference() != null)
			{
				io.getInputMessageReference().modelApplicableStyles();
			}
			if (io.getOutputMessageReference() != null)
			{
				io.getOutputMessageReference().modelApplicableStyles();
			}
		}
	}


	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Prints only declared members, not the merged maps or actions.
		StringBuffer sb = new StringBuffer();

		sb.append("name: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(name);
		sb.append(System.getProperty("line.separator"));


		sb.append("extendedInterfaceNames: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(extendedInterfaceNames);
		sb.append(System.getProperty("line.separator"));


		sb.append("declaredOperations: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(declaredOperations);
		sb.append(System.getProperty("line.separator"));


		sb.append("declaredFaults: ");
		sb.append(System.getProperty("line.separator"));
		sb.append(declaredFaults);
		sb.append(System.getProperty("line.separator"));

		return sb.toString();
	}


	/**
	 * Sums the hashes of the same four fields that equals compares, with null counted as 0.
	 */
	public final int hashCode()
	{
		return hashCode(name) + hashCode(extendedInterfaceNames) +
				hashCode(declaredOperations) +
				hashCode(declaredFaults);
	}


	/**
	 * Ignores style defaults, element policy and everything merged in by establishReferences.
	 */
	public final boolean equals(Object obj)
	{
		if(obj == this) return true;

		if(!(obj instanceof Interface)) return false;

		// Fields match when they are the same reference or when the first is non-null and equal to
		// the second.
		if(name != ((Interface)obj).name &&
				(name == null || !name.equals(((Interface)obj).name))) return false;


		if(extendedInterfaceNames != ((Interface)obj).extendedInterfaceNames &&
				(extendedInterfaceNames == null || !extendedInterfaceNames.equals(((Interface)obj).extendedInterfaceNames)))
			return false;


		if(declaredOperations != ((Interface)obj).declaredOperations &&
				(declaredOperations == null || !declaredOperations.equals(((Interface)obj).declaredOperations)))
			return false;


		if(declaredFaults != ((Interface)obj).declaredFaults &&
				(declaredFaults == null || !declaredFaults.equals(((Interface)obj).declaredFaults)))
			return false;

		return true;
	}


	private int hashCode(Object object)
	{
		return object == null ? 0 : object.hashCode();
	}


	/**
	 * Reference handed to findReferencedComponent for one extended interface name; it never
	 * resolves the component itself.
	 */
	private class ExtendedInterfaceReference implements ComponentReference<Interface>
	{
		private ComponentName interfaceName;

		public ExtendedInterfaceReference(QName interfaceName)
		{
			// Converts the QName into the ComponentName form returned to the context.
			this.interfaceName = new ComponentName(interfaceName.getNamespaceURI(), interfaceName.getLocalPart());
		}

		public FragmentIdentifier getFragmentIdentifier()
		{
			// Reports the referencing interface's identifier, not the extended interface's.
			return Interface.this.getFragmentIdentifier();
		}

		public Interface getReferencedComponent()
		{
			throw new UnsupportedOperationException();
		}

		public ComponentName getReferencedComponentName()
		{
			return interfaceName;
		}

		public ComponentType getReferencedComponentType()
		{
			return ComponentType.INTERFACE;
		}

		public Class<Interface> getReferencedComponentClass()
		{
			return Interface.class;
		}
	}
}
